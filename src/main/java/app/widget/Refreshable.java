/*
 * Implemented by OfflineCard and ParkingCard; refresh rebuilds each card's shown state.
 */
package app.widget;

public interface Refreshable {
  void refresh();
}
