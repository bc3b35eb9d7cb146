/*
 * End-to-end tests of the mirancestar program. Each test writes small tab-separated inputs into a
 * temporary folder, runs the program and parses the tab-separated tables it writes. Cells are
 * checked by column title or index. Most tests start a separate java process in that folder. One
 * test instead sets the static folder fields and calls createBigCSVtable in-process, then restores
 * those fields. writeData supplies the shared annotation files, miranda builds prediction lines,
 * and run, table and col launch, parse and look up headers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as its users do: a child java process of the built classes, in a folder that
 * each test fills with its own small input, then reads the tables it wrote.
 */
public class MirancestarTest {
	/**
	 * JUnit creates a fresh root for each test and deletes it afterwards, so inputs and outputs
	 * never carry over between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * NAME is both the first program argument and the prefix of every per-miRNA input and output
	 * file.
	 */
	static final String NAME = "hsa-miR-1";
	/**
	 * SEQ is paired with NAME in the namesSeq file; the rnahybrid test also uses it as the run
	 * argument and to name the rnahybrid input.
	 */
	static final String SEQ = "UGGAAUGUAAAGAAGUAUGUAU";

	/**
	 * Each line gets a line separator and any existing file is replaced, so a test that rewrites
	 * DBs.txt or the phastCons file overrides what writeData wrote.
	 */
	static void write(File dir, String file, String... lines) throws Exception {
		Files.write(new File(dir, file).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	/** The five data files: NM_A (length 1000, in DBs.txt, rows of 300 and 500) and NM_B (length 450). */
	static void writeData(File dir) throws Exception {
		// Keys are "UTR/species"; NM_A also has a panTro2 length, NM_B only hg19.
		write(dir, "hg19_refSeqAllUTRs.allSpecies.lengths.txt", "NM_A/hg19\t1000", "NM_A/panTro2\t990", "NM_B/hg19\t450");
		write(dir, "DBs.txt", NAME + "\tNM_A");
		// NM_A's two rows have lengths 300 and 500, which add up to its hg19 length of 1000.
		write(dir, "hg19_refSeqAllUTRs.txt", "chr1\t-\t2000000\t2000300\tNM_A\t300\t1",
				"chr1\t-\t1000500\t1001000\tNM_A\t500\t1", "chr2\t-\t5000000\t5000450\tNM_B\t450\t1");
		write(dir, "phastConsElements46wayPlacental.txt", "585\tchr1\t1000150\t1000150\tlod=52\t412");
		write(dir, "hsa.matures_top200.rnahybrid.namesSeq.txt", NAME + "\t" + SEQ);
	}

	/**
	 * The score is the third field and the site sits in fields six to eight; for start 100 they
	 * read "100 108", 100 and 108.
	 */
	static String miranda(String target, String score, int start) {
		return NAME + "\t" + target + "\t" + score + "\t-21.40\t2 21\t" + start + " " + (start + 8) + "\t" + start + "\t" + (start + 8) + "\t22";
	}

	static void run(File dir, String... args) throws Exception {
		// Resolves the folder or jar the compiled mirancestar class came from, so the child runs
		// exactly the classes under test.
		String classes = new File(mirancestar.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", classes, "mirancestar"));
		cmd.addAll(Arrays.asList(args));
		// The working directory is the test folder, so the program's relative file names resolve
		// there. Output and errors go to one "log" file there, so the child never stalls on a full
		// pipe.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
		// A non-zero exit fails the test; waitFor has no timeout.
		assertEquals(0, p.waitFor());
	}

	/** Writes the miranda input from these lines, runs the program on it and returns the table it wrote. */
	static List<String[]> mirandaTable(File dir, String threshold, String... lines) throws Exception {
		// The input name always says sc120, whatever threshold is passed.
		write(dir, NAME + ".fasta.miranda.sc120.txt", lines);
		run(dir, NAME, threshold, "miranda");
		return table(new File(dir, NAME + ".miranda.sc120.csv"));
	}

	static List<String[]> table(File file) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		// The -1 limit keeps trailing empty fields, so each row keeps the full column count
		// checked elsewhere (360).
		for (String line: Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) rows.add(line.split("\t", -1));
		return rows;
	}

	static int col(List<String[]> t, String title) {
		// Looks the title up in the header row; an absent title gives -1 and the caller's array
		// access then throws.
		return Arrays.asList(t.get(0)).indexOf(title);
	}

	@Test
	public void mirandaRunWritesBothTablesSortedAndKeepsScoresFrom120Whatever2ndArgument() throws Exception {
		File dir = tmp.getRoot();
		writeData(dir);
		// With "50" passed, the 119.90 line is still dropped and 120.00 kept, giving panTro2_count
		// 1 and max 120.0. NM_B is given first but is expected after NM_A.
		List<String[]> t = mirandaTable(dir, "50", miranda("NM_B/hg19_1", "150.00", 100),
				miranda("NM_A/panTro2_1", "119.90", 60), miranda("NM_A/panTro2_1", "120.00", 80), miranda("NM_A/hg19_1", "130.00", 50));
		assertEquals(3, t.size());
		for (String[] row: t) assertEquals(360, row.length);
		assertEquals("NM_A", t.get(1)[0]);
		assertEquals("NM_B", t.get(2)[0]);
		assertEquals("1", t.get(1)[col(t, "panTro2_count")]);
		assertEquals("120.0", t.get(1)[col(t, "panTro2_max")]);
		assertTrue(new File(dir, NAME + ".miranda.sc120.mainFeatures.csv").isFile());
	}

	@Test
	public void mirmarkRunKeepsProbabilitiesFrom80TruncatedTimes100() throws Exception {
		File dir = tmp.getRoot();
		writeData(dir);
		// 0.853 becomes 85.0 (85.3 truncated); 0.57 gives 57, below 80, so only one site counts.
		write(dir, NAME + "_mirmark.noPhas.txt", NAME + "\tNM_A/hg19_1\t50\t58\t8mer\t0.853",
				NAME + "\tNM_A/hg19_1\t300\t308\t8mer\t0.57");
		run(dir, NAME, "120", "mirmark");
		List<String[]> t = table(new File(dir, NAME + ".mirmark.80.csv"));
		assertEquals(2, t.size());
		assertEquals("1", t.get(1)[col(t, "hg19_count")]);
		assertEquals("85.0", t.get(1)[col(t, "hg19_max")]);
	}

	@Test
	public void rnahybridRunByNameOrBySecondColumnScoresOneMinusTheValue() throws Exception {
		File dir = tmp.getRoot();
		writeData(dir);
		// The expected 26.3 is one minus the -25.3 field: 1 - (-25.3) = 26.3.
		write(dir, SEQ + ".rnahybrid.txt", "NM_A/hg19_1:1000:" + NAME + ":8:0.0021:-25.3:50");
		for (String name: new String[] {NAME, SEQ}) {
			// Removing the first pass's table makes the second pass prove it writes its own.
			new File(dir, NAME + "_rnahybrid.csv").delete();
			run(dir, name, "120", "rnahybrid");
			List<String[]> t = table(new File(dir, NAME + "_rnahybrid.csv"));
			assertEquals("26.3", t.get(1)[col(t, "hg19_max")]);
			// Column 359 is the class; it is 1 because DBs.txt lists NM_A under NAME.
			assertEquals("1", t.get(1)[359]);
		}
	}

	@Test
	public void mainFeaturesCopiesItsColumnsUnderMirnaUtrIds() throws Exception {
		File dir = tmp.getRoot();
		writeData(dir);
		List<String[]> t = mirandaTable(dir, "120", miranda("NM_A/hg19_1", "150.00", 450),
				miranda("NM_A/hg19_1", "130.00", 50), miranda("NM_B/hg19_1", "125.00", 100));
		List<String[]> m = table(new File(dir, NAME + ".miranda.sc120.mainFeatures.csv"));
		assertEquals(t.size(), m.size());
		assertEquals(12, m.get(0).length);
		// Big-table columns expected, in this order, after the id column of mainFeatures; 11 plus
		// the id gives the 12 columns asserted.
		int[] copied = {1, 71, 280, 349, 351, 352, 355, 356, 357, 358, 359};
		for (int r=1; r<t.size(); r++) {
			assertEquals(NAME + "_" + t.get(r)[0], m.get(r)[0]);
			for (int i=0; i<copied.length; i++) assertEquals(t.get(r)[copied[i]], m.get(r)[i+1]);
		}
	}

	@Test
	public void callerSetFoldersReadDataFromOneAndWriteTheTableIntoTheOther() throws Exception {
		File data = tmp.newFolder("data");
		File pred = tmp.newFolder("pred");
		writeData(data);
		write(pred, NAME + ".fasta.miranda.sc120.txt", miranda("NM_B/hg19_1", "140.00", 100));
		// The asserted output path is the predictor folder joined directly to the file name, hence
		// the trailing "/".
		mirancestar.Datafolder = data.getPath() + "/";
		mirancestar.predictorFolder = pred.getPath() + "/";
		mirancestar.predictor = "miranda";
		try {
			String out = mirancestar.createBigCSVtable(NAME);
			assertEquals(new File(pred, NAME + ".miranda.sc120.csv").getPath(), out);
			List<String[]> t = table(new File(out));
			// Column 1 holds NM_B's hg19 length.
			assertEquals("450", t.get(1)[1]);
			assertEquals("140.0", t.get(1)[col(t, "mirandaHg19maxNoCons")]);
		} finally {
			mirancestar.Datafolder = "";
			mirancestar.predictorFolder = "";
		}
	}

	@Test
	public void hg19SitesAreSplitByConservedElementsAlongTheRowsInFileOrder() throws Exception {
		File dir = tmp.getRoot();
		writeData(dir);
		// 450 lies on the second row: 1000500 - (800 - 450) = 1000150, inside the element. 50 lies
		// on the first row, at 1999750; the second row, where it would be 999750, is not tested.
		write(dir, "phastConsElements46wayPlacental.txt", "585\tchr1\t1000150\t1000150\tlod=52\t412",
				"585\tchr1\t999750\t999760\tlod=52\t412");
		// The site at 450 is expected as conserved, the one at 50 as not.
		List<String[]> t = mirandaTable(dir, "120", miranda("NM_A/hg19_1", "150.00", 450), miranda("NM_A/hg19_1", "130.00", 50));
		assertEquals("150.0", t.get(1)[col(t, "mirandaHg19maxConsOnly")]);
		assertEquals("150.0", t.get(1)[col(t, "mirandaHg19SumConsOnly")]);
		assertEquals("130.0", t.get(1)[col(t, "mirandaHg19maxNoCons")]);
		assertEquals("130.0", t.get(1)[col(t, "mirandaHg19SumNoCons")]);
	}

	@Test
	public void classIsOneOnlyForUtrsListedUnderThisNameAndShortDbLinesAreSkipped() throws Exception {
		File dir = tmp.getRoot();
		writeData(dir);
		// The bare NAME line is too short and skipped; NM_A is listed only under another miRNA, so
		// its class is 0 and NM_B's is 1.
		write(dir, "DBs.txt", "hsa-miR-133a\tNM_A", NAME, NAME + "\tNM_B");
		List<String[]> t = mirandaTable(dir, "120", miranda("NM_A/panTro2_1", "150.00", 450), miranda("NM_B/panTro2_1", "150.00", 100));
		assertEquals("0", t.get(1)[359]);
		assertEquals("1", t.get(2)[359]);
	}

	@Test
	public void countsAreWeightedByNormalizedDistanceToHg19() throws Exception {
		File dir = tmp.getRoot();
		writeData(dir);
		List<String[]> t = mirandaTable(dir, "120", miranda("NM_A/panTro2_1", "150.00", 10),
				miranda("NM_A/panTro2_1", "150.00", 30), miranda("NM_A/panTro2_1", "150.00", 50));
		// Compared with a tolerance because the program prints a computed decimal.
		assertEquals(2.953758, Double.parseDouble(t.get(1)[350]), 1E-9);
	}

	@Test
	public void malformedInputLineStopsReadingButKeepsEarlierRecords() throws Exception {
		File dir = tmp.getRoot();
		writeData(dir);
		// The middle line has only two fields; reading stops there, so NM_B's later site is never
		// read and only NM_A gets a row.
		List<String[]> t = mirandaTable(dir, "120", miranda("NM_A/panTro2_1", "150.00", 10), NAME + "\tNM_A",
				miranda("NM_B/panTro2_1", "150.00", 50));
		assertEquals(2, t.size());
		assertEquals("NM_A", t.get(1)[0]);
		assertFalse(t.get(1)[col(t, "panTro2_count")].equals("0"));
	}

	@Test
	public void branchProbabilitiesCountEveryDescendantCountUpToTheTop() throws Exception {
		File dir = tmp.getRoot();
		writeData(dir);
		// hg19 site counts for U01 to U10; every UTR also gets two HP sites.
		int[] hg19Sites = {0, 0, 0, 0, 0, 1, 1, 1, 2, 2};
		List<String> lengths = new ArrayList<String>(), rows = new ArrayList<String>(), preds = new ArrayList<String>();
		for (int u=0; u<10; u++) {
			// Zero padding keeps U01..U10 in numeric order when sorted, so UTR u is table row u+1.
			String utr = "U" + (u < 9 ? "0" : "") + (u+1);
			lengths.add(utr + "/hg19\t1000");
			rows.add("chr1\t+\t1000000\t1001000\t" + utr + "\t1000\t1");
			for (int i=0; i<2; i++) preds.add(miranda(utr + "/HP_1", "150.00", 100 + 100*i));
			for (int i=0; i<hg19Sites[u]; i++) preds.add(miranda(utr + "/hg19_1", "150.00", 100 + 100*i));
		}
		write(dir, "hg19_refSeqAllUTRs.allSpecies.lengths.txt", lengths.toArray(new String[0]));
		write(dir, "hg19_refSeqAllUTRs.txt", rows.toArray(new String[0]));
		write(dir, "DBs.txt", NAME + "\tU09", NAME + "\tU10");
		List<String[]> t = mirandaTable(dir, "120", preds.toArray(new String[0]));
		// -0.6931 and -1.6094 are ln(1/2) and ln(1/5) to four places; 0 is expected for UTRs with
		// no hg19 site.
		String[] logs = {"0", "0", "0", "0", "0", "-0.6931", "-0.6931", "-0.6931", "-1.6094", "-1.6094"};
		for (int u=0; u<10; u++) {
			String[] row = t.get(u+1);
			assertEquals(logs[u], row[col(t, "HP-hg19_nolength")]);
			assertEquals(logs[u], row[col(t, "HP-hg19_length")]);
			// Only U09 and U10, the UTRs listed in DBs.txt, expect a posterior of 1.
			assertEquals(u < 8 ? 0 : 1, Double.parseDouble(row[col(t, "scoreWithLengthPostProb")]), 1E-5);
		}
	}
}
