/*
 * A widget provider whose only behaviour is choosing the RADAR kind.
 */
package com.bravovan.app.widgets;

public class RadarWidgetProvider extends BaseWidgetProvider {
    @Override WidgetUpdater.Kind kind() { return WidgetUpdater.Kind.RADAR; }
}
