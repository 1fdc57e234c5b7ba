// Stand-in for the Gini Vision Library's document (not served): what the camera or a file import captured.
package net.gini.android.vision;

import java.io.Serializable;

public interface Document extends Serializable {

    byte[] getData();
}
