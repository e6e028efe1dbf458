/*
 * Holds the intent action string used to request widget updates.
 */
package com.ixlavan.callreminder;

public class WidgetUtils {

    /*Constants*/
    static final String WIDGET_UPDATE_ACTION =
            "com.javatechig.intent.action.UPDATE_WIDGET";

}
