/*
 * Builds a display label for a device from its serial number and an optional catalog of named
 * entries. A 16-character hex serial is mapped to a model by the two characters at positions 12
 * and 13, and the model chooses a localized prefix. A catalog entry with the same serial supplies
 * the name. Without one, a normalized serial becomes "<prefix> № <number>" for some models, and
 * otherwise the serial itself is shown.
 */
package app.helpers;

import java.util.Locale;

import app.model2.NamedItem;
import app.util.ConvertUtils;
import app.util.StringLocalizer;
import lists.NamedFieldList;
import xml.model.DeviceInfo;

public abstract class DeviceModelResolver {
    private enum DeviceModel {
        eDeviceModelUnknown,
        eDeviceModelIVE7,
        eDeviceModelIVE11,
        eDeviceModelIVE14,
        eDeviceModelDEL150,
        eDeviceModelDEL140,
        eDeviceModelDEL150V
    }

    /**
     * If any of these substrings appears in a catalog name, ignoring case, the name is used as it
     * is and no prefix is added.
     */
    private static final String[] MODEL_MARKERS = {"IVE", "ИВЭ", "DEL", "ДЭЛ"};

    public static String describeDevice(DeviceInfo device, NamedFieldList catalog) {
        String serial = device.getNumber();
        String label = "";
        // A null or empty serial gives an empty label.
        if (serial != null && !serial.isEmpty()) {
            DeviceModel model = DeviceModel.eDeviceModelUnknown;
            // Only a 16-character string that ConvertUtils.isHex accepts is classified; any other
            // serial keeps the unknown model and an empty prefix.
            boolean normalized = serial.length() == 16 && ConvertUtils.isHex(serial);
            if (normalized) {
                // Zero-based characters 12 and 13 select the model, so "....0B.." gives IVE11.
                // compareTo is case-sensitive, so lowercase "0b" stays unknown.
                String tail = serial.substring(12, 14);
                if (tail.compareTo("07") == 0) {
                    model = DeviceModel.eDeviceModelIVE7;
                } else if (tail.compareTo("0B") == 0) {
                    model = DeviceModel.eDeviceModelIVE11;
                } else if (tail.compareTo("0E") == 0) {
                    model = DeviceModel.eDeviceModelIVE14;
                } else if (tail.compareTo("DE") == 0) {
                    model = DeviceModel.eDeviceModelDEL150;
                } else if (tail.compareTo("DC") == 0) {
                    model = DeviceModel.eDeviceModelDEL140;
                } else if (tail.compareTo("DF") == 0) {
                    model = DeviceModel.eDeviceModelDEL150V;
                }
            }
            String prefix = "";
            switch (model) {
                case eDeviceModelIVE7:
                case eDeviceModelIVE11:
                case eDeviceModelIVE14:
                    // The three IVE models share one prefix.
                    prefix = StringLocalizer.localizeBraces("{IVE50}");
                    break;
                case eDeviceModelDEL150:
                    prefix = StringLocalizer.localizeBraces("{DEL150}");
                    break;
                case eDeviceModelDEL140:
                    prefix = StringLocalizer.localizeBraces("{DEL140}");
                    break;
                case eDeviceModelDEL150V:
                    prefix = StringLocalizer.localizeBraces("{DEL150V}");
                    break;
                default:
                    break;
            }

            // Matches the catalog on the exact serial string.
            NamedItem entry = ItemLookup.findNamedField(serial, catalog);
            if (entry != null && entry.getName() != null && entry.getName().length() > 0) {
                boolean special = false;
                for (int index = 0; index < MODEL_MARKERS.length; ++index) {
                    String marker = MODEL_MARKERS[index];
                    if (entry.getName().toLowerCase().contains(marker.toLowerCase())) {
                        special = true;
                        break;
                    }
                }
                if (special) {
                    label = entry.getName();
                } else if (prefix.length() > 0) {
                    label = ConvertUtils.concat3(prefix, " ", entry.getName());
                } else {
                    label = entry.getName();
                }
            } else if (normalized) {
                label = "";
                // IVE14 and DEL150V take their number from the first four hex digits, as
                // ConvertUtils.parseHex reads them, so "00FF..." gives "<prefix> № 255".
                if (model == DeviceModel.eDeviceModelIVE14 || model == DeviceModel.eDeviceModelDEL150V) {
                    String numberHex = serial.substring(0, 4);
                    int number = ConvertUtils.parseHex(numberHex);
                    label = String.format(Locale.getDefault(), "%s № %d", prefix, number);
                } else if (model == DeviceModel.eDeviceModelDEL150 || model == DeviceModel.eDeviceModelDEL140) {
                    // DEL150 and DEL140 use the first eight hex digits instead.
                    String numberHex = serial.substring(0, 8);
                    int number = ConvertUtils.parseHex(numberHex);
                    label = String.format(Locale.getDefault(), "%s № %d", prefix, number);
                } else if (prefix.length() > 0) {
                    label = ConvertUtils.concat3(prefix, " ", serial);
                } else {
                    label = serial;
                }
            } else if (prefix.length() > 0) {
                label = ConvertUtils.concat3(prefix, " ", serial);
            } else {
                label = serial;
            }
        }
        return label;
    }
}
