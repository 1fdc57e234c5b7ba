// Stand-in for the Gini API SDK's box model (not served): where on a page an extraction was found.
package net.gini.android.models;

public class Box {

    public final int pageNumber;
    public final double left, top, width, height;

    public Box(final int pageNumber, final double left, final double top, final double width, final double height) {
        this.pageNumber = pageNumber;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
