// Stand-in for the Colours library's Colour (refused by every registry here): named colours as their standard web
// (CSS) values.
package com.mattyork.colours;

public class Colour {

    public static int limeColor() {
        return 0xFF00FF00;
    }

    public static int skyBlueColor() {
        return 0xFF87CEEB;
    }

    public static int fuschiaColor() {
        return 0xFFFF00FF;
    }

    public static int tomatoColor() {
        return 0xFFFF6347;
    }

    public static int violetColor() {
        return 0xFFEE82EE;
    }

    public static int yellowGreenColor() {
        return 0xFF9ACD32;
    }
}
