/*
 * Overrides only kind(), reporting WidgetUpdater.Kind.NOTAM; everything else comes from
 * BaseWidgetProvider.
 */
package com.bravovan.app.widgets;

/** NOTAM widget. */
public class NotamWidgetProvider extends BaseWidgetProvider {
    @Override
    WidgetUpdater.Kind kind() {
        return WidgetUpdater.Kind.NOTAM;
    }
}
