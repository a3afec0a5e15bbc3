/*
 * Carries one stored tag record as five strings: id, name, timestamp, latitude and longitude. All
 * of them are passed to the constructor and afterward only read back.
 */
package batman.android.addressbooks.database;

/**
 * One row of the old "user_tags" table, every column kept as the stored text.
 */
public class TaggedPlace {
        private String id;
        private String name;
        private String timestamp;
        private String latitude;
        private String longitude;

        /**
         * Nothing is checked, trimmed or converted here, so null or empty column values reach the
         * getters unchanged; a caller that needs numbers must parse the coordinates and handle
         * text that does not parse.
         */
        public TaggedPlace(String id, String name, String timestamp, String latitude, String longitude) {
                this.id = id;
                this.name = name;
                this.timestamp = timestamp;
                this.latitude = latitude;
                this.longitude = longitude;
        }

        public String getId() {
                return id;
        }

        public String getName() {
                return name;
        }

        public String getTimestamp() {
                return timestamp;
        }

        public String getLatitude() {
                return latitude;
        }

        public String getLongitude() {
                return longitude;
        }
}
