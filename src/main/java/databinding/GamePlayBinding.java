/*
 * Wraps one inflated game_play layout. inflate builds the view tree from R.layout.game_play, and
 * bind looks up each needed child by id once and hands the views to the private constructor. The
 * public final fields then give callers typed access with no further lookups. No state beyond
 * these view references is kept, and nothing here adds listeners or changes the views.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import com.airbnb.lottie.LottieAnimationView;
import com.cyravel.bestdogpuzzlegamesfree.R;

/**
 * View binding of layout/game_play, written as the generated ones are.
 */
public final class GamePlayBinding {
    /**
     * Private so that callers reach the root only through getRoot; it holds the very view passed
     * to bind, cast to RelativeLayout.
     */
    private final RelativeLayout rootView;
    public final ImageButton rotateButton;
    public final ImageButton scrollBackward;
    public final ImageButton scrollForward;
    public final RecyclerView piecesList;
    public final RelativeLayout puzzleArea;
    public final ImageView shadowView;
    public final FrameLayout slideArea;
    public final LottieAnimationView starsView;

    /**
     * Only bind calls this, so each instance holds views found in one pass over a single tree.
     */
    private GamePlayBinding(RelativeLayout rootView, ImageButton rotateButton, ImageButton scrollBackward, ImageButton scrollForward, RecyclerView piecesList, RelativeLayout puzzleArea, ImageView shadowView, FrameLayout slideArea, LottieAnimationView starsView) {
        this.rootView = rootView;
        this.rotateButton = rotateButton;
        this.scrollBackward = scrollBackward;
        this.scrollForward = scrollForward;
        this.piecesList = piecesList;
        this.puzzleArea = puzzleArea;
        this.shadowView = shadowView;
        this.slideArea = slideArea;
        this.starsView = starsView;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static GamePlayBinding inflate(LayoutInflater inflater) {
        // Passes a null parent and false, so the layout gets no parent layout params and is not
        // added to any view group.
        return inflate(inflater, null, false);
    }

    public static GamePlayBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, and the view is added by hand below. That way root
        // is the inflated layout itself rather than the parent, which inflate returns when it
        // attaches.
        View root = inflater.inflate(R.layout.game_play, parent, false);
        // With attachToParent true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static GamePlayBinding bind(View rootView) {
        // The cast throws ClassCastException if the view handed in is not a RelativeLayout. An id
        // missing from the tree makes findViewById return null, and casting null succeeds in Java,
        // so that field is null rather than bind failing.
        return new GamePlayBinding((RelativeLayout) rootView,
                (ImageButton) rootView.findViewById(R.id.rotateButton),
                (ImageButton) rootView.findViewById(R.id.scrollBackward),
                (ImageButton) rootView.findViewById(R.id.scrollForward),
                (RecyclerView) rootView.findViewById(R.id.piecesList),
                (RelativeLayout) rootView.findViewById(R.id.puzzleArea),
                (ImageView) rootView.findViewById(R.id.shadowView),
                (FrameLayout) rootView.findViewById(R.id.slideArea),
                (LottieAnimationView) rootView.findViewById(R.id.starsView));
    }
}
