SET client_min_messages = warning;
-- The river loads database that loads.server.LoadsHandler reads (jdbc:postgresql://localhost:5432/loads as
-- loads_user): river and coastal sources, the map areas they drain (records of /shapes/subcatchments.shp),
-- monthly loads 1994-2000 and the accounts' permitted years. Loaded by db/setup.sh; running it again rebuilds it.
DROP DATABASE IF EXISTS loads WITH (FORCE);
DO $$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'loads_user') THEN
    CREATE ROLE loads_user LOGIN PASSWORD 'DB_PASSWORD';
  END IF;
END $$;
CREATE DATABASE loads;
\connect loads
CREATE EXTENSION pgcrypto;

CREATE TABLE master_table (
  id integer PRIMARY KEY,
  areacode integer NOT NULL,
  local_rivers text,
  coastcode text,
  sub_basins text NOT NULL,
  country text NOT NULL);
CREATE TABLE river_m (
  id integer NOT NULL REFERENCES master_table(id),
  obsyear integer NOT NULL,
  obsmonth integer NOT NULL CHECK (obsmonth BETWEEN 1 AND 12),
  runoff double precision, nh4n double precision, no23n double precision, totn double precision,
  po4p double precision, totp double precision, si double precision,
  PRIMARY KEY (id, obsyear, obsmonth));
CREATE TABLE coast_nm (LIKE river_m INCLUDING ALL);
ALTER TABLE coast_nm ADD FOREIGN KEY (id) REFERENCES master_table(id);
CREATE TABLE shp_areacode (shpid integer NOT NULL, areacode integer NOT NULL);
CREATE TABLE user_rights (account text NOT NULL, passwd text NOT NULL, yearbegin integer NOT NULL, yearend integer NOT NULL);

-- areacode 310nn is record nn of subcatchments.shp (its AREACODE column); sub_basins is a Global.regionCode
INSERT INTO master_table VALUES
  (1, 31015, 'Vistula', NULL, 'BP', 'PL'),
  (2, 31015, 'Oder', NULL, 'BP', 'PL'),
  (3, 31015, NULL, 'PL_BP_U', 'BP', 'PL'),
  (4, 31009, 'Kemijoki', NULL, 'BB', 'FI'),
  (5, 31011, 'Kymijoki', NULL, 'GF', 'FI'),
  (6, 31011, NULL, 'FI_GF_U', 'GF', 'FI'),
  (7, 31020, 'Dalälven', NULL, 'BS', 'SE'),
  (8, 31020, 'Ljusnan', 'SE_BS_U', 'BS', 'SE'),
  (9, 31022, 'Göta älv', NULL, 'KT', 'SE'),
  (10, 31007, 'Narva', NULL, 'GF', 'EE'),
  (11, 31014, 'Daugava', NULL, 'GR', 'LV'),
  (12, 31017, 'Neva', NULL, 'GF', 'RU');

INSERT INTO shp_areacode SELECT n, 31000 + n FROM generate_series(1, 22) n;

-- Monthly loads: runoff (10^6 m3) follows a spring flood; nutrients (t) are runoff times the source's
-- concentration (mg/l), with a slow trend over the years.
CREATE TEMP TABLE src (id integer, coastal boolean, q double precision, n double precision, p double precision);
INSERT INTO src VALUES
  (1, false, 2800, 3.8, 0.16), (2, false, 1500, 4.2, 0.18), (3, true, 300, 2.5, 0.10),
  (4, false, 1700, 0.5, 0.02), (5, false, 850, 1.0, 0.03), (6, true, 120, 1.5, 0.05),
  (7, false, 1000, 0.7, 0.02), (8, true, 550, 0.6, 0.02), (9, false, 1500, 1.2, 0.04),
  (10, false, 1050, 1.3, 0.05), (11, false, 1700, 1.6, 0.06), (12, false, 6500, 0.9, 0.04);
CREATE TEMP TABLE m AS
  SELECT s.id, s.coastal, y AS obsyear, mo AS obsmonth,
         s.q * (1 + 0.6 * sin((mo - 1) * pi() / 6)) * (1 + 0.03 * (y - 1997)) AS runoff,
         s.n * (1 - 0.02 * (y - 1994)) AS n, s.p * (1 - 0.03 * (y - 1994)) AS p
    FROM src s, generate_series(1994, 2000) y, generate_series(1, 12) mo;
INSERT INTO river_m SELECT id, obsyear, obsmonth, runoff, 0.08 * runoff * n, 0.55 * runoff * n, runoff * n,
    0.45 * runoff * p, runoff * p, 3.0 * runoff FROM m WHERE NOT coastal;
INSERT INTO coast_nm SELECT id, obsyear, obsmonth, runoff, 0.08 * runoff * n, 0.55 * runoff * n, runoff * n,
    0.45 * runoff * p, runoff * p, 3.0 * runoff FROM m WHERE coastal;

-- guest may see every year; partner only 1997-1999; each password is its account name
INSERT INTO user_rights VALUES ('guest', crypt('guest', gen_salt('bf')), 1970, 2000),
  ('partner', crypt('partner', gen_salt('bf')), 1997, 1999);

GRANT SELECT ON master_table, river_m, coast_nm, shp_areacode, user_rights TO loads_user;
