-- The station database that DatabaseCopyTask copies from the assets (scripts/android-build.sh
-- builds assets/s.db from this file). user_version 1 is DatabaseHelper's version.
PRAGMA user_version = 1;

CREATE TABLE stations (_id INTEGER PRIMARY KEY, id TEXT, name TEXT, country TEXT, stream TEXT, homepage TEXT, is_custom INTEGER, plays INTEGER);
CREATE TABLE locations (_id INTEGER PRIMARY KEY, city TEXT, state TEXT, lat REAL, lon REAL);
CREATE TABLE station_locations (station_id INTEGER REFERENCES stations(_id), location_id INTEGER REFERENCES locations(_id));
CREATE TABLE genres (_id INTEGER PRIMARY KEY, genre TEXT);
CREATE TABLE station_genres (station_id INTEGER REFERENCES stations(_id), genre_id INTEGER REFERENCES genres(_id));

INSERT INTO genres (_id, genre) VALUES
  (1, 'Top 40'), (2, 'Pop'), (3, 'News'), (4, 'Talk'), (5, 'Rock'), (6, 'Dance'), (7, 'Jazz'),
  (8, 'Classical'), (9, 'Country'), (10, 'Bollywood'), (11, 'Hindi'), (12, 'Christmas Music'), (13, 'Community');

INSERT INTO locations (_id, city, state, lat, lon) VALUES
  (1, 'London', 'England', 51.5074, -0.1278),
  (2, 'Manchester', 'England', 53.4808, -2.2426),
  (3, 'Glasgow', 'Scotland', 55.8642, -4.2518),
  (4, 'Liverpool', 'England', 53.4084, -2.9916),
  (5, 'Bristol', 'England', 51.4545, -2.5879),
  (6, 'Brighton', 'England', 50.8225, -0.1372),
  (7, 'Athens', 'Attica', 37.9838, 23.7275),
  (8, 'Thessaloniki', 'Central Macedonia', 40.6401, 22.9444),
  (9, 'New York', 'New York', 40.7128, -74.006),
  (10, 'Los Angeles', 'California', 34.0522, -118.2437),
  (11, 'Chicago', 'Illinois', 41.8781, -87.6298),
  (12, 'Nashville', 'Tennessee', 36.1627, -86.7816),
  (13, 'Berlin', 'Berlin', 52.52, 13.405),
  (14, 'Munich', 'Bavaria', 48.1351, 11.582),
  (15, 'Paris', 'Île-de-France', 48.8566, 2.3522),
  (16, 'Lyon', 'Auvergne-Rhône-Alpes', 45.764, 4.8357),
  (17, 'Mumbai', 'Maharashtra', 19.076, 72.8777),
  (18, 'Delhi', 'Delhi', 28.7041, 77.1025);

INSERT INTO stations (_id, id, name, country, stream, homepage, is_custom, plays) VALUES
  (1, 'ae0a5e69', 'Capital Sound', 'GB', 'http://streams.example/ae0a5e69', 'http://capitalsound.example', 0, 120),
  (2, '59dc75ac', 'Thames Talk', 'GB', 'http://streams.example/59dc75ac', 'http://thamestalk.example', 0, 95),
  (3, '461c0c6a', 'Northern Rock FM', 'GB', 'http://streams.example/461c0c6a', 'http://northernrock.example', 0, 80),
  (4, '1f9ef11b', 'Glasgow Jazz', 'GB', 'http://streams.example/1f9ef11b', 'http://glasgowjazz.example', 0, 40),
  (5, 'cc89a504', 'Albion Classical', 'GB', 'http://streams.example/cc89a504', 'http://albionclassical.example', 0, 60),
  (6, '3a7c21d0', 'Mersey Dance', 'GB', 'http://streams.example/3a7c21d0', 'http://merseydance.example', 0, 30),
  (7, '8b1e44f2', 'Yuletide Radio', 'GB', 'http://streams.example/8b1e44f2', 'http://yuletide.example', 0, 10),
  (8, '0d93be17', 'Bristol Community Radio', 'GB', 'http://streams.example/0d93be17', 'http://bristolcommunity.example', 0, 20),
  (9, '68bd883a', 'Ocean Pop', 'GB', 'http://streams.example/68bd883a', 'http://oceanpop.example', 0, 35),
  (10, '73411d78', 'Athens Pop', 'GR', 'http://streams.example/73411d78', 'http://athenspop.example', 0, 70),
  (11, 'af6a2e0f', 'Aegean News', 'GR', 'http://streams.example/af6a2e0f', 'http://aegeannews.example', 0, 50),
  (12, 'dbfcce6c', 'Thessaloniki Rock', 'GR', 'http://streams.example/dbfcce6c', 'http://thessrock.example', 0, 45),
  (13, '5e2f9a61', 'Acropolis Jazz', 'GR', 'http://streams.example/5e2f9a61', 'http://acropolisjazz.example', 0, 20),
  (14, '9c04d7e3', 'Christmas Greece', 'GR', 'http://streams.example/9c04d7e3', 'http://christmasgreece.example', 0, 5),
  (15, 'a4d5f4bb', 'Big Apple Hits', 'US', 'http://streams.example/a4d5f4bb', 'http://bigapplehits.example', 0, 150),
  (16, '9725b57a', 'Windy City News', 'US', 'http://streams.example/9725b57a', 'http://windycitynews.example', 0, 90),
  (17, 'e83a2efb', 'Nashville Country', 'US', 'http://streams.example/e83a2efb', 'http://nashvillecountry.example', 0, 85),
  (18, '50a770a6', 'LA Dance', 'US', 'http://streams.example/50a770a6', 'http://ladance.example', 0, 75),
  (19, '6f1d2c3b', 'Holiday Classics', 'US', 'http://streams.example/6f1d2c3b', 'http://holidayclassics.example', 0, 25),
  (20, '2b7e9d10', 'Hudson Classical', 'US', 'http://streams.example/2b7e9d10', 'http://hudsonclassical.example', 0, 35),
  (21, '16071d2e', 'Berlin Beats', 'DE', 'http://streams.example/16071d2e', 'http://berlinbeats.example', 0, 65),
  (22, 'af39c82f', 'Bayern Klassik', 'DE', 'http://streams.example/af39c82f', 'http://bayernklassik.example', 0, 55),
  (23, '4d8a0b6e', 'Spree Nachrichten', 'DE', 'http://streams.example/4d8a0b6e', 'http://spreenachrichten.example', 0, 30),
  (24, 'eec8cc9a', 'Paris Jazz', 'FR', 'http://streams.example/eec8cc9a', 'http://parisjazz.example', 0, 50),
  (25, '7b8a2365', 'Lyon Rock', 'FR', 'http://streams.example/7b8a2365', 'http://lyonrock.example', 0, 40),
  (26, 'c3e1f5a9', 'Radio Noël', 'FR', 'http://streams.example/c3e1f5a9', 'http://radionoel.example', 0, 15),
  (27, 'da4aab2d', 'Mumbai Bollywood', 'IN', 'http://streams.example/da4aab2d', 'http://mumbaibollywood.example', 0, 100),
  (28, 'b459d07', 'Delhi Hindi Hits', 'IN', 'http://streams.example/b459d07', 'http://delhihindi.example', 0, 60),
  (29, 'ed205ad8', 'Mumbai News', 'IN', 'http://streams.example/ed205ad8', 'http://mumbainews.example', 0, 30);

INSERT INTO station_locations (station_id, location_id) VALUES
  (1, 1), (2, 1), (3, 2), (4, 3), (5, 1), (6, 4), (7, 2), (8, 5), (9, 6),
  (10, 7), (11, 7), (12, 8), (13, 7), (14, 8),
  (15, 9), (16, 11), (17, 12), (18, 10), (19, 9), (20, 9),
  (21, 13), (22, 14), (23, 13),
  (24, 15), (25, 16), (26, 15),
  (27, 17), (28, 18), (29, 17);

INSERT INTO station_genres (station_id, genre_id) VALUES
  (1, 2), (1, 1), (2, 4), (2, 3), (3, 5), (4, 7), (5, 8), (6, 6), (7, 12), (8, 13), (9, 2),
  (10, 2), (11, 3), (12, 5), (13, 7), (14, 12),
  (15, 1), (15, 2), (16, 3), (16, 4), (17, 9), (18, 6), (19, 12), (20, 8),
  (21, 6), (22, 8), (23, 3),
  (24, 7), (25, 5), (26, 12),
  (27, 10), (27, 11), (28, 11), (29, 3);
