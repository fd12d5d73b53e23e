/*
 * Runs DBCheck as a separate JVM against a SQLite feelClip.db built in a temporary folder, then
 * checks its exit code and combined output. Each test builds three rows per table with makeDb,
 * optionally damages the data (skewed checksums, a null url, no BlockList table, a mismatched
 * index), then calls run with the exit code it expects. Stored sums are Adler-32 values of UTF-8
 * bytes, which the healthy test expects DBCheck to accept.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.zip.Adler32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts DBCheck as its own java process in a folder holding a feelClip.db made by the test
 */
public class DBCheckTest {
	/**
	 * JUnit gives each test a fresh folder, so every test starts from its own database file.
	 */
	@TempDir
	Path dir;

	private Connection open() throws Exception {
		// The SQLite driver creates the file on first connection if it does not exist yet.
		return DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("feelClip.db"));
	}

	private static void sql(Connection con, String sql, Object... values) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		// JDBC parameters are 1-based, so values[0] binds to the first "?".
		for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
		ps.executeUpdate();
	}

	private static long sum(String text) {
		Adler32 addler = new Adler32();
		addler.update(text.getBytes(StandardCharsets.UTF_8));
		return addler.getValue();
	}

	// Bookmark 2's url_sum and bookmark 3's title_sum are off by the given amounts
	private void makeDb(boolean withBlockList, long urlSkew, long titleSkew) throws Exception {
		try (Connection con = open()) {
			sql(con, "create table F_access (number, access_date, title, url)");
			sql(con, "create table F_bookmark (number, u_title, regist_date, priority, url, title_sum, url_sum, time)");
			if (withBlockList) sql(con, "create table BlockList (number, regist_date, lastused_date, priority, used_count, url)");
			for (int i = 1; i <= 3; i++) {
				// Row 1's non-ASCII title makes its sum cover multi-byte UTF-8 encoding.
				String url = "http://example.com/" + i, title = i == 1 ? "日本語のタイトル" : "title " + i;
				sql(con, "insert into F_access values (?, ?, ?, ?)", i, "2026-12-17", title, url);
				if (withBlockList) sql(con, "insert into BlockList values (?, ?, ?, ?, ?, ?)", i, "2026-12-01", "2026-12-17", i, 5, url);
				// With urlSkew 1, bookmark 2 stores sum(url)+1; the time column is 1000, 2000 and
				// 3000.
				sql(con, "insert into F_bookmark values (?, ?, ?, ?, ?, ?, ?, ?)", i, title, "2026-12-17", i, url,
						sum(title) + (i == 3 ? titleSkew : 0), sum(url) + (i == 2 ? urlSkew : 0), 1000L * i);
			}
		}
	}

	private String run(int exitCode) throws Exception {
		// Uses the running JVM's binary and classpath so DBCheck resolves, and sets the working
		// directory to the folder holding feelClip.db.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "DBCheck")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps a full pipe from blocking the child.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(exitCode, p.waitFor(), out);
		return out;
	}

	@Test
	public void healthyDatabaseIsOk() throws Exception {
		makeDb(true, 0, 0);
		assertTrue(run(0).endsWith("\nok\n"));
	}

	@Test
	public void wrongSumsAreReported() throws Exception {
		makeDb(true, 1, 1);
		String out = run(1);
		// Error lines carry the bookmark number zero-padded to eight digits, in row order.
		assertTrue(out.contains("\n00000002 URL checksum NG.\n00000003 Title checksum NG.\n"), out);
		assertTrue(out.endsWith("\n!!!!! URL/TITLE, discovered checksum error(s).\n"), out);
	}

	@Test
	public void nullUrlIsAnErrorAndTheScanGoesOn() throws Exception {
		makeDb(true, 0, 1);
		try (Connection con = open()) {
			sql(con, "update F_bookmark set url = null where number = ?", 1);
		}
		String out = run(1);
		// Row 1's null url prints Exception, yet row 3 is still checked.
		assertTrue(out.contains("\nException\n00000003 Title checksum NG.\n"), out);
	}

	@Test
	public void missingTableIsAnError() throws Exception {
		makeDb(false, 0, 0);
		String out = run(1);
		assertTrue(out.contains("ERROR:") && out.contains("BlockList"), out);
		assertTrue(out.endsWith("\n!!!!! erros(s).\n"), out);
	}

	@Test
	public void failedIntegrityCheckIsAnError() throws Exception {
		makeDb(true, 0, 0);
		try (Connection con = open()) {
			// The index keeps its url entries while the schema says it indexes title
			sql(con, "create index idx on F_access(url)");
			// writable_schema allows rewriting sqlite_master, so the index's url entries no longer
			// match its declared title column and the integrity check reports rows missing.
			sql(con, "pragma writable_schema = on");
			sql(con, "update sqlite_master set sql = ? where name = ?", "create index idx on F_access(title)", "idx");
		}
		String out = run(1);
		assertTrue(out.contains("DB Checking...\nrow 1 missing from index idx\n"), out);
		assertTrue(out.endsWith("\n!!!!! erros(s).\n"), out);
	}
}
