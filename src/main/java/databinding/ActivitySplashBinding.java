package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.cyravel.bestdogpuzzlegamesfree.R;

/**
 * View binding of layout/activity_splash, written as the generated ones are.
 */
public final class ActivitySplashBinding {
    private final RelativeLayout rootView;
    public final LottieAnimationView splashAnimation;
    public final Button startButton;

    private ActivitySplashBinding(RelativeLayout rootView, LottieAnimationView splashAnimation, Button startButton) {
        this.rootView = rootView;
        this.splashAnimation = splashAnimation;
        this.startButton = startButton;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivitySplashBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySplashBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_splash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivitySplashBinding bind(View rootView) {
        return new ActivitySplashBinding((RelativeLayout) rootView,
                (LottieAnimationView) rootView.findViewById(R.id.splashAnimation),
                (Button) rootView.findViewById(R.id.startButton));
    }
}
