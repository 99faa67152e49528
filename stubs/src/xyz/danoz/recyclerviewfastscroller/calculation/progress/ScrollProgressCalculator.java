// Stand-in for the fast scroller library (served only for the old support library): how far a list is scrolled, 0 to 1.
package xyz.danoz.recyclerviewfastscroller.calculation.progress;

import androidx.recyclerview.widget.RecyclerView;

public interface ScrollProgressCalculator {

    float calculateScrollProgress(RecyclerView recyclerView);
}
