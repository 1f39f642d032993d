package app.action;

/** 选定一个地点后的回调。 */
public interface PoiCallback { void onPoi(GeoPoint p); }
