package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import com.cyravel.melopuzzlegames.controls.ValueSelector;
import com.google.android.gms.ads.AdView;
import com.cyravel.bestdogpuzzlegamesfree.R;

/**
 * View binding of layout/activity_main, written as the generated ones are.
 */
public final class ActivityMainBinding {
    private final RelativeLayout rootView;
    public final AdView bannerAdView;
    public final RecyclerView puzzleList;
    public final ValueSelector categorySelector;
    public final ImageButton infoButton;
    public final FrameLayout infoFragmentContainer;

    private ActivityMainBinding(RelativeLayout rootView, AdView bannerAdView, RecyclerView puzzleList, ValueSelector categorySelector, ImageButton infoButton, FrameLayout infoFragmentContainer) {
        this.rootView = rootView;
        this.bannerAdView = bannerAdView;
        this.puzzleList = puzzleList;
        this.categorySelector = categorySelector;
        this.infoButton = infoButton;
        this.infoFragmentContainer = infoFragmentContainer;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        return new ActivityMainBinding((RelativeLayout) rootView,
                (AdView) rootView.findViewById(R.id.bannerAdView),
                (RecyclerView) rootView.findViewById(R.id.puzzleList),
                (ValueSelector) rootView.findViewById(R.id.categorySelector),
                (ImageButton) rootView.findViewById(R.id.infoButton),
                (FrameLayout) rootView.findViewById(R.id.infoFragmentContainer));
    }
}
