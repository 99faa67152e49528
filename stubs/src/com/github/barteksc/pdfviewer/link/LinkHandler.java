// Stand-in for the PDF viewer's link callback: only the member this app implements.
package com.github.barteksc.pdfviewer.link;

import com.github.barteksc.pdfviewer.model.LinkTapEvent;

public interface LinkHandler {

    void handleLinkEvent(LinkTapEvent event);
}
