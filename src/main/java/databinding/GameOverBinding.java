package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.cyravel.bestdogpuzzlegamesfree.R;

/**
 * View binding of layout/game_over, written as the generated ones are.
 */
public final class GameOverBinding {
    private final RelativeLayout rootView;
    public final AdView bannerAdView;
    public final TextView timeText;
    public final ImageView hintView;
    public final ImageView overlayView;
    public final ImageView bonusView;
    public final Button openPuzzleButton;
    public final Button nextPuzzleButton;
    public final Button backButton;

    private GameOverBinding(RelativeLayout rootView, AdView bannerAdView, TextView timeText, ImageView hintView, ImageView overlayView, ImageView bonusView, Button openPuzzleButton, Button nextPuzzleButton, Button backButton) {
        this.rootView = rootView;
        this.bannerAdView = bannerAdView;
        this.timeText = timeText;
        this.hintView = hintView;
        this.overlayView = overlayView;
        this.bonusView = bonusView;
        this.openPuzzleButton = openPuzzleButton;
        this.nextPuzzleButton = nextPuzzleButton;
        this.backButton = backButton;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static GameOverBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static GameOverBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.game_over, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static GameOverBinding bind(View rootView) {
        return new GameOverBinding((RelativeLayout) rootView,
                (AdView) rootView.findViewById(R.id.bannerAdView),
                (TextView) rootView.findViewById(R.id.timeText),
                (ImageView) rootView.findViewById(R.id.hintView),
                (ImageView) rootView.findViewById(R.id.overlayView),
                (ImageView) rootView.findViewById(R.id.bonusView),
                (Button) rootView.findViewById(R.id.openPuzzleButton),
                (Button) rootView.findViewById(R.id.nextPuzzleButton),
                (Button) rootView.findViewById(R.id.backButton));
    }
}
