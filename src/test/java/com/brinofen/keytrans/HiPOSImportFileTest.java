/*
 * Checks that posImportFile loads a delimited terminal-key file found under the ROOT directory
 * into POSTCUPK, and that a path leading outside ROOT is refused with no rows written. Both tests
 * share one named in-memory database, so each compares the table before and after the call instead
 * of assuming it starts empty.
 */
package com.brinofen.keytrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * 终端密钥文件导入，ROOT 由 surefire 设为 target/root
 */
public class HiPOSImportFileTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the database between connections, so rows written by the component
	 * stay visible to rows().
	 */
	private static final String URL = "jdbc:h2:mem:imp;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

	private static void importFile(String name, String splitChar) throws HiException {
		HiATLParam args = new HiATLParam();
		args.put("filePathName", name);
		args.put("fileSplitChar", splitChar);
		new HiPOSImportFile().posImportFile(args,
				new HiMessageContext(new HiMessage(new HiETF("ROOT")), new HiDataBaseUtil(URL)));
	}

	private static String rows() throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = DriverManager.getConnection(URL);
				ResultSet rs = c.createStatement().executeQuery("SELECT * FROM POSTCUPK ORDER BY TERMID")) {
			while (rs.next())
				sb.append(rs.getString(1)).append('|').append(rs.getString(2)).append('|').append(rs.getString(3)).append(';');
		}
		return sb.toString();
	}

	private static Path root() throws Exception {
		return Files.createDirectories(Paths.get(System.getenv("ROOT")));
	}

	@Test
	public void importsEachLine() throws Exception {
		// The fields are quoted. The expected rows show the quotes stripped and each line inserted
		// as one row.
		Files.write(root().resolve("tmk.txt"), "\"M01\";\"T01\";\"A1B2\"\n\"M01\";\"T02\";\"C3D4\"\n".getBytes());
		String before = rows();
		importFile("tmk.txt", ";");
		assertEquals(before + "M01|T01|A1B2;M01|T02|C3D4;", rows());
	}

	@Test
	public void refusesFileOutsideRoot() throws Exception {
		// The file really exists just outside ROOT, so only the path check can stop the import.
		Files.write(root().resolve("../outside.txt"), "M09,T09,E5F6\n".getBytes());
		String before = rows();
		try {
			importFile("../outside.txt", null);
			fail();
		} catch (HiException e) {
			assertEquals(before, rows());
		}
	}
}
