-- Builds assets/ciku.db: run by the Maven build as `sqlite3 <out>/ciku.db < src/main/dict/ciku.sql`
-- from the project root. words.tsv: pinyin (syllables split by spaces), word, weight;
-- s2t.tsv: simplified character, traditional character.
CREATE TABLE words_src(py TEXT, word TEXT, weight INTEGER);
CREATE TABLE s2t(s TEXT PRIMARY KEY, t TEXT NOT NULL);
.mode tabs
.import src/main/dict/words.tsv words_src
.import src/main/dict/s2t.tsv s2t
CREATE TABLE dict(code TEXT NOT NULL, py TEXT NOT NULL, word TEXT NOT NULL, weight INTEGER NOT NULL);
INSERT INTO dict SELECT replace(py, ' ', ''), py, word, CAST(weight AS INTEGER) FROM words_src;
DROP TABLE words_src;
CREATE INDEX dict_code ON dict(code);
CREATE INDEX dict_word ON dict(word);
