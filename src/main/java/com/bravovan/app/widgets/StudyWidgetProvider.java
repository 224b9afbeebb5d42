/*
 * A widget provider whose only behaviour is choosing the STUDY kind.
 */
package com.bravovan.app.widgets;

public class StudyWidgetProvider extends BaseWidgetProvider {
    @Override WidgetUpdater.Kind kind() { return WidgetUpdater.Kind.STUDY; }
}
