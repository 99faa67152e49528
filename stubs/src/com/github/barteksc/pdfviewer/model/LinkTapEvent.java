// Stand-in for the PDF viewer's tapped-link event: only the members this app reads.
package com.github.barteksc.pdfviewer.model;

public class LinkTapEvent {

    private final Link link;

    /**
     * Unlike the library's constructor, takes no tap coordinates or link rectangle.
     */
    public LinkTapEvent(Link link) {
        this.link = link;
    }

    public Link getLink() {
        return link;
    }

    public static class Link {

        private final String uri;
        private final Integer destPageIdx;

        public Link(String uri, Integer destPageIdx) {
            this.uri = uri;
            this.destPageIdx = destPageIdx;
        }

        public String getUri() {
            return uri;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }
    }
}
