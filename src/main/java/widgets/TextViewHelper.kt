/*
 * Wraps a single TextView, exposed as view, with no behavior.
 */
package widgets

import android.widget.TextView

class TextViewHelper(val view: TextView)
