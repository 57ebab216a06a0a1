/*
 * Keeps a local model of lighting zones and their lights, filled from XML replies, and sends query
 * and light commands through TalkApi to the smart-control URL. The registry and the listener list
 * are static but are created in the constructor. A LightController must therefore exist before
 * loadZones or applyLevels runs, and constructing another one replaces both, which drops any
 * existing listeners. loadZones builds the zones, applyLevels stores the reported levels for one
 * zone and notifies listeners, and the bulk helpers walk the model to send one command per light.
 */
package com.lannorel.lannorel_902x_android.data;

import com.ixdavo.v700.XmlDocument;

import java.util.ArrayList;
import java.util.List;

public class LightController {

    public interface LightListener {
        void onLightsUpdated();
    }

    private static ZoneRegistry registry;
    private static List<LightListener> listeners;

    public LightController() {

        registry = new ZoneRegistry();
        listeners = new ArrayList<LightListener>();

    }

    public static void loadZones(XmlDocument xml) {

        // Clearing first makes a reload replace the zones instead of appending; each zone's index
        // is its loop position i.
        registry.clear();

        // A missing count reads as 0, which leaves the registry empty.
        int zoneCount = xml.getInt("/params/zones/number", 0);

        for (int i = 0; i < zoneCount; i++) {

            int zoneType = xml.getInt("/params/zone" + i + "/type", 0);
            String zoneName = xml.getText("/params/zone" + i + "/name", "");
            ZoneRegistry.Zone zone = new ZoneRegistry.Zone(i, zoneType, zoneName);

            int lightCount = xml.getInt("/params/light/number", 0);

            for (int j = 0; j < lightCount; j++) {

                int lightType = xml.getInt("/params/zone" + i + "/light" + j + "/type", 0);
                String lightName = xml.getText("/params/zone" + i + "/light" + j + "/name", "");
                zone.addLight(new ZoneRegistry.Light(lightType, lightName));

            }

            registry.addZone(zone);

        }

    }

    public static void applyLevels(XmlDocument xml) {

        // Levels apply to the one zone named in the reply; for an index at or past the zone count,
        // getLightCount returns 0, so nothing is stored but listeners are still notified.
        int zone = xml.getInt("/params/zone", 0);

        int lightCount = registry.getLightCount(zone);

        for (int i = 0; i < lightCount; i++) {

            int level = xml.getInt("/params/zone" + zone + "/light" + i + "/level", 0);
            registry.setLightLevel(zone, i, level);

        }

        for (LightListener l : listeners) l.onLightsUpdated();

    }

    public List<String> getZoneNames() {

        return registry.getZoneNames();

    }

    public void addListener(LightListener listener) {

        listeners.add(listener);

    }

    public void removeListener(LightListener listener) {

        listeners.remove(listener);

    }

    public List<ZoneRegistry.Light> getLights(int zone) {

        return registry.getLights(zone);

    }

    public void queryZone(int zone) {

        XmlDocument xml = new XmlDocument();

        xml.setText("/params/cmd", "query");
        xml.setInt("/params/zone", zone);

        TalkApi.request("/talk/slave/smart/control", xml.toString());

    }

    public void sendLightCommand(int zone, int light, int level) {

        XmlDocument xml = new XmlDocument();

        xml.setText("/params/cmd", "light");
        // The zone index goes in the module field, and the level goes in onoff.
        xml.setInt("/params/module", zone);
        xml.setInt("/params/light", light);
        xml.setInt("/params/onoff", level);

        TalkApi.request("/talk/slave/smart/control", xml.toString());

    }

    private void setAllLevels(int level) {

        for (int i = 0; i < registry.getZoneCount(); i++) {

            List<ZoneRegistry.Light> lights = registry.getLights(i);

            for (int j = 0; j < lights.size(); j++) {

                ZoneRegistry.Light light = lights.get(j);

                // Type 0 lights are skipped and get no command; levels 0 and 15 are sent unchanged
                // to the other types.
                if (light.getType() == 0) continue;

                int ll = level;

                // On/off lights (type 1) use 1 for "on" instead of 100
                if (light.getType() == 1 && level == 100) ll = 1;

                // One request per light, so 2 zones of 3 lights each produce up to 6 requests.
                sendLightCommand(i, j, ll);

            }

        }

    }

    public void turnAllOn() {

        setAllLevels(100);

    }

    public void turnAllOff() {

        setAllLevels(0);

    }

    public void dimAll() {

        setAllLevels(15);

    }

    public int getAnyOnLevel() {

        // The result is 100 if at least one light is fully on by its type's scale (100 for type 2,
        // 1 for type 1), else 0; a type 2 light at 15 does not count.
        int level = 0;

        for (int i = 0; i < registry.getZoneCount(); i++) {

            List<ZoneRegistry.Light> lights = registry.getLights(i);

            for (int j = 0; j < lights.size(); j++) {

                ZoneRegistry.Light light = lights.get(j);

                if (light.getType() == 0) continue;

                if (light.getType() == 2 && light.getLevel() == 100 || light.getType() == 1 && light.getLevel() == 1) {

                    level = 100;

                }

            }

        }

        return level;

    }

}
