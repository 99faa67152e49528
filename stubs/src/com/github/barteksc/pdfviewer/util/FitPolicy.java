// Stand-in for the PDF viewer's page fit modes: only the value this app uses.
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    BOTH
}
