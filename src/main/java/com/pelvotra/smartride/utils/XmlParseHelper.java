/*
 * Loads an XML resource and maps the name attribute of every rect element to an android Region
 * shaped by the polygon in that element's text. createRegion turns the text into a closed Path and
 * clips it to the path's bounds.
 */
package com.pelvotra.smartride.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParseHelper {

    public static final String RECTS_TAG_NAME = "rects";
    public static final String RECT_TAG_NAME = "rect";
    public static final String RECT_NAME_ATTRIBUTE_NAME = "name";


    public static Map<String, Region> parseXML(Context context, int resId) throws XmlPullParserException,
            IOException {
        // A repeated name replaces the earlier region, since HashMap.put keeps the last value.
        HashMap<String, Region> hashMap = new HashMap<>();
        // try-with-resources closes the parser once the map is returned or an exception escapes.
        try (XmlResourceParser xmlResourceParser = context.getResources().getXml(resId)) {
            int type = xmlResourceParser.next();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if (xmlResourceParser.getName().equals(RECT_TAG_NAME)) {
                            String name = xmlResourceParser.getAttributeValue(null, RECT_NAME_ATTRIBUTE_NAME);
                            // nextText reads the element's text and leaves the parser on its end
                            // tag; a missing name attribute gives a null key.
                            hashMap.put(name, createRegion(xmlResourceParser.nextText()));
                        }
                        break;
                    default:
                        break;
                }
                type = xmlResourceParser.next();
            }
            return hashMap;
        }
    }

    // Builds a region from a closed polygon given as "x,y;x,y;..."
    private static Region createRegion(String points) {
        Path path = new Path();
        // Needs at least one point with both coordinates; each further point adds a straight edge,
        // and close() joins the last point back to the first.
        String[] pointFs = points.split(";");
        String[] point = pointFs[0].split(",");
        path.moveTo(Float.parseFloat(point[0]), Float.parseFloat(point[1]));
        for (int i = 1; i < pointFs.length; i++) {
            String[] ps = pointFs[i].split(",");
            path.lineTo(Float.parseFloat(ps[0]), Float.parseFloat(ps[1]));
        }
        path.close();
        RectF rectF = new RectF();
        path.computeBounds(rectF, false);
        Region region = new Region();
        // setPath needs a clip region, so the path's bounds are used, cast to int and so
        // truncated: "0,0;10.7,0;10.7,5" gives a clip of (0,0)-(10,5), trimming the fractional
        // edge.
        region.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        region.setPath(path, region);
        return region;
    }

}
