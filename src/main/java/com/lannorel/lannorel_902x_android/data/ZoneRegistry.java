/*
 * Holds lighting zones in a list indexed by position, each with its own list of lights carrying a
 * type, a name and a current level. Readers get copied lists, but the Light objects inside are
 * shared, so a setLightLevel change is visible through lights fetched earlier.
 */
package com.lannorel.lannorel_902x_android.data;

import java.util.ArrayList;
import java.util.List;

public class ZoneRegistry {

    public static class Light {
        private int type;
        private int level;
        private String name;

        public Light(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        public String getName() {
            return name;
        }

    }

    public static class Zone {
        private String name;
        private int type;
        private int index;
        private List<Light> lights;

        public Zone(int index, int type, String name) {
            this.index = index;
            this.type = type;
            this.name = name;
            lights = new ArrayList<>();
        }

        public void addLight(Light light) {
            lights.add(light);
        }
    }

    private List<Zone> zones;

    public ZoneRegistry() {
        zones = new ArrayList<>();
    }

    public void clear() {
        zones.clear();
    }

    public int getZoneCount() {
        return zones.size();
    }

    public void addZone(Zone zone) {
        zones.add(zone);
    }

    public List<String> getZoneNames() {
        List<String> names = new ArrayList<>();
        for (Zone z : zones) names.add(z.name);
        return names;
    }

    public List<Light> getLights(int zone) {
        // With no zones this returns an empty list for any index; otherwise zone must be a valid
        // position.
        return zones.size() == 0 ? new ArrayList<Light>() : new ArrayList<>(zones.get(zone).lights);
    }

    public void setLightLevel(int zone, int light, int level) {
        zones.get(zone).lights.get(light).setLevel(level);
    }

    public int getLightCount(int zone) {
        // Returns 0 for an index at or past the end or for a null entry, so callers such as
        // applyLevels can loop without checking bounds first.
        return zone < zones.size() ? zones.get(zone) != null ? zones.get(zone).lights.size() : 0 : 0;
    }
}
