/*
 * Wraps one inflated menu layout. inflate creates the tree from R.layout.menu and passes it to
 * bind, which finds the two text views, the four buttons and the image button by id and stores
 * them in public final fields. Callers then read views straight from the fields and get the
 * top-level ConstraintLayout from getRoot. The class keeps only these references and sets up no
 * listeners.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.cyravel.bestdogpuzzlegamesfree.R;

/**
 * View binding of layout/menu, written as the generated ones are.
 */
public final class MenuBinding {
    /**
     * Private and returned by getRoot; it is the exact view given to bind.
     */
    private final ConstraintLayout rootView;
    public final TextView appNameText;
    public final TextView versionText;
    public final Button shareButton;
    public final Button rateButton;
    public final Button privacyButton;
    public final Button supportButton;
    public final ImageButton menuButton;

    private MenuBinding(ConstraintLayout rootView, TextView appNameText, TextView versionText, Button shareButton, Button rateButton, Button privacyButton, Button supportButton, ImageButton menuButton) {
        this.rootView = rootView;
        this.appNameText = appNameText;
        this.versionText = versionText;
        this.shareButton = shareButton;
        this.rateButton = rateButton;
        this.privacyButton = privacyButton;
        this.supportButton = supportButton;
        this.menuButton = menuButton;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Uses no parent and no attach, so the returned root has no parent view group yet.
     */
    public static MenuBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MenuBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false keeps root as the menu layout itself, so bind below receives
        // the menu's own root and not the parent.
        View root = inflater.inflate(R.layout.menu, parent, false);
        // addView needs a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MenuBinding bind(View rootView) {
        // A non-ConstraintLayout root makes the cast throw. A missing id yields null from
        // findViewById, which the cast lets through, leaving that field null.
        return new MenuBinding((ConstraintLayout) rootView,
                (TextView) rootView.findViewById(R.id.appNameText),
                (TextView) rootView.findViewById(R.id.versionText),
                (Button) rootView.findViewById(R.id.shareButton),
                (Button) rootView.findViewById(R.id.rateButton),
                (Button) rootView.findViewById(R.id.privacyButton),
                (Button) rootView.findViewById(R.id.supportButton),
                (ImageButton) rootView.findViewById(R.id.menuButton));
    }
}
