package com.selrinix.mapphotoremittanceginiandroid.gini.view;

/**
 * Gini review screen of this module: the picture is checked, then analysed by {@link AnalysisActivity}.
 */
public class ReviewActivity extends net.gini.android.vision.review.ReviewActivity {
}
