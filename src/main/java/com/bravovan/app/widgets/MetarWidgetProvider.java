/*
 * Overrides only kind(), reporting WidgetUpdater.Kind.METAR; everything else comes from
 * BaseWidgetProvider.
 */
package com.bravovan.app.widgets;

/** METAR widget. */
public class MetarWidgetProvider extends BaseWidgetProvider {
    @Override
    WidgetUpdater.Kind kind() {
        return WidgetUpdater.Kind.METAR;
    }
}
