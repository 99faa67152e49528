// Stand-in for the fast scroller library (served only for the old support library): an indicator that follows the scroll and shows a section.
package xyz.danoz.recyclerviewfastscroller.sectionindicator;

public interface SectionIndicator<T> {

    void setProgress(float progress);

    void setSection(T section);
}
