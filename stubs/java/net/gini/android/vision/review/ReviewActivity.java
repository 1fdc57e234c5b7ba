// Stand-in for the Gini Vision Library's review screen (not served): shows the picture; "Weiter" hands it to the
// analysis screen, which answers the caller of this screen.
package net.gini.android.vision.review;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import net.gini.android.vision.Document;
import net.gini.android.vision.analysis.AnalysisActivity;
import net.gini.android.vision.camera.CameraActivity;

/**
 * This stub is concrete and has no hooks for a subclass, unlike the library, whose ReviewActivity
 * is abstract.
 */
public class ReviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final byte[] picture = ((Document) getIntent().getSerializableExtra(AnalysisActivity.EXTRA_IN_DOCUMENT)).getData();
        final ImageView image = new ImageView(this);
        image.setImageBitmap(BitmapFactory.decodeByteArray(picture, 0, picture.length));
        final Button next = new Button(this);
        next.setText("Weiter");
        next.setOnClickListener(v -> {
            startActivity(new Intent(getIntent())
                    .setComponent(getIntent().<ComponentName>getParcelableExtra(CameraActivity.EXTRA_IN_ANALYSIS_ACTIVITY))
                    .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            finish();
        });
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(next);
        root.addView(image);
        setContentView(root);
    }
}
