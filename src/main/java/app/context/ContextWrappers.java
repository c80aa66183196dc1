package app.context;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import app.family.header.FontCache;

/**
 * Wraps an activity's base context so that the layouts it inflates use the app's fonts from
 * assets. Views built in code set their font themselves with FontCache.
 */
public final class ContextWrappers {

    private ContextWrappers() {
    }

    /**
     * The activity, its fragments and its dialogs clone the layout inflater of this context, so
     * every text view they inflate gets the "Bold" font when its style is bold and "Regular"
     * otherwise.
     */
    public static Context wrap(Context base) {
        return new ContextWrapper(base) {
            private LayoutInflater inflater;

            @Override
            public Object getSystemService(String name) {
                if (LAYOUT_INFLATER_SERVICE.equals(name)) {
                    if (inflater == null) {
                        inflater = new FontInflater((LayoutInflater) super.getSystemService(name), this);
                    }
                    return inflater;
                }
                return super.getSystemService(name);
            }
        };
    }

    private static class FontInflater extends LayoutInflater {

        // The packages the platform inflater tries for a bare class name, before android.view.
        private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};

        FontInflater(LayoutInflater original, Context context) {
            super(original, context);
        }

        @Override
        public LayoutInflater cloneInContext(Context newContext) {
            return new FontInflater(this, newContext);
        }

        @Override
        protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
            for (String prefix : PREFIXES) {
                try {
                    View view = createView(name, prefix, attrs);
                    if (view != null) {
                        return view;
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
            return super.onCreateView(name, attrs);
        }

        /**
         * Only the views this call inflates get the font: when they are attached to root, those
         * are root's children from its former child count on.
         */
        @Override
        public View inflate(XmlPullParser parser, ViewGroup root, boolean attachToRoot) {
            boolean attached = root != null && attachToRoot;
            int firstNew = attached ? root.getChildCount() : 0;
            View view = super.inflate(parser, root, attachToRoot);
            if (attached) {
                for (int i = firstNew; i < root.getChildCount(); i++) {
                    applyFont(root.getChildAt(i));
                }
            } else {
                applyFont(view);
            }
            return view;
        }

        private void applyFont(View view) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                Typeface current = textView.getTypeface();
                textView.setTypeface(FontCache.loadTypeface(getContext(), current != null && current.isBold() ? "Bold" : "Regular"));
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    applyFont(group.getChildAt(i));
                }
            }
        }
    }
}
