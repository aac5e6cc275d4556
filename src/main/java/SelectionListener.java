/**
 * Receives the events a Menu raises; event 0 is a confirm on selectedIndex.
 */
public interface SelectionListener {
    void onMenuEvent(Object sender, int event, int selectedIndex);
}
