// Stand-in for the unserved anko library: only the member this app calls (write-only, as the app only sets it).
package org.jetbrains.anko

import android.widget.TextView

var TextView.textResource: Int
    get() = throw UnsupportedOperationException("textResource is write-only")
    set(value) = setText(value)
