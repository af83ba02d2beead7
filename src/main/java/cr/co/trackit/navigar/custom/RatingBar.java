/*
 * Horizontal row of star images showing a rating out of max. The constructor reads max, count and
 * the three icon resources from XML attributes and builds the row; setRating replaces count and
 * rebuilds it.
 */
package cr.co.trackit.navigar.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cr.co.trackit.navigar.utils.StaticData;
import cr.co.trackit.navigarnica.R;

/**
 * Custom bar that displays the rating of a place
 */
public class RatingBar extends LinearLayout {

    private int max;
    private float count;
    private int iconFull;
    private int iconHalf;
    private int iconEmpty;
    private Context ctx;

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.ctx = context;
        setOrientation(HORIZONTAL);

        // Attribute indices: max, count, full icon, half icon, empty icon
        TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.RatingBar, 0, 0);
        max = typed.getInt(0, 5);
        count = typed.getFloat(1, 5);
        iconFull = typed.getResourceId(2, R.drawable.star_full);
        iconHalf = typed.getResourceId(3, R.drawable.star_half);
        iconEmpty = typed.getResourceId(4, R.drawable.star_empty);
        typed.recycle();

        addRatings();
    }

    private void addRatings() {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Two density-independent pixels of right spacing between stars, scaled by the screen
        // density.
        param.setMargins(0, 0, (int)(2 * StaticData.density), 0);

        // Clears existing stars so that repeated setRating calls rebuild the row instead of
        // appending to it.
        removeAllViews();

        int full = (int)Math.floor(count);
        // For example, count 3.5 with max 5 gives full 3 and half true, so the row shows 3 full
        // stars, 1 half star and 1 empty star; 4.2 also shows a half star.
        boolean half = count != full;

        for(int i = 1; i <= max; i++) {
            ImageView img = new ImageView(ctx);
            if(i <= full) img.setImageResource(iconFull);
            else if(i == full+1 && half) img.setImageResource(iconHalf);
            else img.setImageResource(iconEmpty);
            // The last star gets no margin, so the row has no spacing after its final star.
            if(i < max) addView(img, param);
            else addView(img);
        }
    }

    public void setRating(float rating) {
        count = rating;
        addRatings();
    }

}
