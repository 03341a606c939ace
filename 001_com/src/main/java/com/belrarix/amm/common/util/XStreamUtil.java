package com.belrarix.amm.common.util;

import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.protocol.zigbee.resources.LinkQuality;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.awt.Color;
import java.lang.reflect.Field;
import java.text.DecimalFormat;

/**
 * Utility functions for {@link XStream}
 */
public class XStreamUtil {


    /**
     * Writes and reads with the same true flag, so the written form is the form read back.
     */
    private static final SingleValueConverter EUI64AddressConverter = new SingleValueConverter() {
        @Override
        public String toString(Object o) {
            return ((EUI64Address) o).toString(true);
        }

        @Override
        public Object fromString(String string) {
            return EUI64Address.unmarshall(string, true);
        }

        @Override
        public boolean canConvert(Class type) {
            return type.equals(EUI64Address.class);
        }
    };

    /**
     * Returns a {@link SingleValueConverter} for converting {@link EUI64Address} objects
     *
     * @return a {@link SingleValueConverter} for converting {@link EUI64Address} objects
     */
    public static SingleValueConverter getEUI64AddressConverter() {
        return EUI64AddressConverter;
    }

    private static final SingleValueConverter ZigBeeNetworkAddressConverter = new SingleValueConverter() {
        @Override
        public String toString(Object o) {
            return ((ZigBeeNetworkAddress) o).toString();
        }

        @Override
        public Object fromString(String string) {
            //Note: string is formated as shown by toString in ZigBeeNetworkAddress, i.e. not normal (unused here) wire format
            byte[] msbNwk = Tools.hexStringToByteArray(string, true);
            // Reversing turns the displayed byte order into the order unmarshall reads from offset
            // 0.
            Tools.reverseByteArray(msbNwk);
            return ZigBeeNetworkAddress.unmarshall(msbNwk, 0);
        }

        @Override
        public boolean canConvert(Class type) {
            return type.equals(ZigBeeNetworkAddress.class);
        }
    };
    
    /**
     * Returns a {@link SingleValueConverter} for converting {@link ZigBeeNetworkAddress} objects
     *
     * @return a {@link SingleValueConverter} for converting {@link ZigBeeNetworkAddress} objects
     */
    public static SingleValueConverter getZigBeeNetworkAddressConverter(){
        return ZigBeeNetworkAddressConverter;
    }
    
    private static final SingleValueConverter LinkQualityConverter = new SingleValueConverter() {
        @Override
        public String toString(Object o) {
            LinkQuality lqi = (LinkQuality) o;
            // LQI 0 and 255 are written as "n/a"; reading "n/a" back fails to parse and gives
            // LinkQuality(0), which again writes as "n/a".
            if (lqi.getLQI()==0 || lqi.getLQI() ==255){
                return "n/a";
            }
            return lqi.getRSSIText();
        }

        @Override
        public Object fromString(String string) {
            // Any failure, including a null string, yields LinkQuality(0) instead of an exception.
            try{
            Double rssi = Double.valueOf(string.replace(" dBm", ""));
                // Maps RSSI back to LQI, e.g. "-40 dBm" gives -80 + 255 = 175. The int cast
                // truncates toward zero, so "-40.3 dBm" also gives 175.
                int lqi = (int) (rssi *2.0) +255;
            return new LinkQuality(lqi);
            }catch (Exception e){
                return new LinkQuality(0);
            }
        }
        
        @Override
        public boolean canConvert(Class type) {
            return type.equals(LinkQuality.class);
        }
    };

    /**
     * Returns a {@link SingleValueConverter} for converting {@link LinkQuality} objects
     * @return a {@link SingleValueConverter} for converting {@link LinkQuality} objects
     */
    public static SingleValueConverter getLinkQualityConverter() {
        return LinkQualityConverter;
    }
    
    private static final SingleValueConverter DecimalFormatConverter = new SingleValueConverter() {
        @Override
        public String toString(Object o) {
            DecimalFormat fmt = (DecimalFormat) o;
            // Only the pattern is stored; fromString rebuilds it with the default locale's
            // symbols.
            return fmt.toPattern();
        }

        @Override
        public Object fromString(String string) {
            if (string == null )
                return null;
            return new DecimalFormat(string);
        }
        
        @Override
        public boolean canConvert(Class type) {
            return type.equals(DecimalFormat.class);
        }
    };

    /**
     * Returns a {@link SingleValueConverter} for converting {@link DecimalFormat} objects
     * @return a {@link SingleValueConverter} for converting {@link DecimalFormat} objects
     */
    public static SingleValueConverter getDecimalFormatConverter() {
        return DecimalFormatConverter;
    }
    
    private static final SingleValueConverter ColorConverter = new SingleValueConverter() {
        @Override
        public boolean canConvert(Class type) {
            return type.equals(Color.class);
        }

        @Override
        public String toString(Object o) {
            Color color = (Color) o;
            // Alpha is not written, so a translucent color reads back opaque.
            return "#" + Tools.toHexByte(color.getRed()) + Tools.toHexByte(color.getGreen()) + Tools.toHexByte(color.getBlue());
              
        }

        @Override
        public Object fromString(String string) {
            //Try RGB value first
            Color color = null;
            if (string.startsWith("#")) {
                // Every '#' is removed and the rest parsed as base-16 RGB, e.g. "#FF8000" gives
                // 0xFF8000; bad hex throws NumberFormatException, which is not caught here.
                int rgb = Integer.parseInt(string.replace("#", ""), 16);
                color = new Color(rgb);
            } else {
                //Try to get standard color
                try {
                    // Names are looked up as public static fields of Color, case-sensitive, e.g.
                    // "red" or "RED"; an unknown name returns null.
                    Field field = Color.class.getField(string);
                    color = (Color) field.get(null);
                } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                    //No such color name, or no permission. Just return null
                }
            }
            return color;
        }

    };

    /**
     * Returns a {@link SingleValueConverter} for converting {@link Color} objects
     * @return a {@link SingleValueConverter} for converting {@link Color} objects
     */
    public static SingleValueConverter getColorConverter() {
        return ColorConverter;
    }


    /**
     * Static XStream that tolerates unmapped names
     *
     * @return An instance of {@link XStream} that ignores unmapped names
     */
    public static XStream getUnmathedTolerantXStream() {
        // A new instance on every call; the converters above are not registered on it.
        XStream xstream = new XStream() {
            @Override
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                return new MapperWrapper(next) {
                    @Override
                    public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                        // XStream reports an element with no matching field as defined in
                        // Object.class; returning false skips it instead of failing the read.
                        if (definedIn == Object.class) {
                            return false;
                        }
                        return super.shouldSerializeMember(definedIn, fieldName);
                    }
                };
            }
        };
        return xstream;
    }

}
