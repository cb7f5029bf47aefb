/*
 * Reads parameter files of "key:value" lines through UtilLocator or DefaultParameterSetFactory and
 * checks the typed getters of the resulting IParameterSet. Keys match without regard to case, and
 * the value is the text after the first colon. Later files override and delete keys of earlier
 * ones. A filebase derived from the file's folder applies unless a file sets one. Unparsable,
 * empty or missing values give the getter's default.
 */
package com.gallato.util.lib.impl.programparameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallato.util.lib.api.UtilLocator;
import com.gallato.util.lib.api.image.Color;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Class DefaultParameterSetTest. */
public class DefaultParameterSetTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes each argument as one ISO-8859-1 line into the temporary folder and returns the file's
	 * URI for the parameter set to read.
	 */
	private URI file(String name, String... lines) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
		return f.toURI();
	}

	/** Job: a race parameter file read as a user gets it from UtilLocator. */
	@Test(timeout = 10000)
	public void readsATypedParameterFile() throws Exception {
		// Only this file's URI is used, as a value; the file itself is never written.
		File dump = new File(tmp.getRoot(), "dump.txt");
		String id = "0b7c3a4e-1d2f-4a5b-8c6d-7e8f9a0b1c2d";
		// The RaceName value has a second colon that must stay in the value, and a space after a
		// colon does not stop LiveDelaySecs from reading as 12.
		URI uri = file("race.txt", "RaceID:" + id, "RaceName:Race: one", "LiveDelaySecs: 12",
			"Big:12345678901", "Speed:2.5", "Lat:-33.75", "StartReplay:1", "Unit:SECONDS",
			"RaceStartTime:2024-05-01 10:00:00", "comp1color:#FF0000", "stored-uri:tcp://127.0.0.1:4000",
			"live-uri:" + dump.toURI(), "RaceDataSheet:sheet.html", "no colon here");
		IParameterSet p = UtilLocator.createParamerSet(uri);

		// Lookup ignores case, since the file spells these keys RaceID and RaceName.
		assertEquals(UUID.fromString(id), p.getParameterUUID("raceid"));
		assertEquals("Race: one", p.getParameter("RACENAME"));
		assertEquals(12, p.getParameterInt("LiveDelaySecs"));
		assertEquals(12345678901L, p.getParameterLong("Big"));
		assertEquals(2.5f, p.getParameterFloat("Speed"), 0f);
		assertEquals(-33.75, p.getParameterDouble("Lat"), 0.0);
		assertTrue(p.getParameterBoolean("StartReplay"));
		assertEquals(TimeUnit.SECONDS, p.getParameterEnum(TimeUnit.class, "Unit"));
		// The expected epoch milliseconds equal the date text read as UTC.
		assertEquals(1714557600000L, p.getParameterDateLong("RaceStartTime"));
		// A "#" hex value gives the color with that RGB number.
		assertEquals(new Color(0xFF0000), p.getParameterColor("comp1color"));
		assertEquals(new URI("tcp://127.0.0.1:4000"), p.getParameterURI("stored-uri"));
		assertEquals(dump.toURI(), p.getParameterURI("live-uri"));
		// A bare name is placed in the file's folder, the derived filebase.
		assertEquals("file:" + tmp.getRoot().getPath(), p.getParameter("filebase"));
		assertEquals(new File(tmp.getRoot(), "sheet.html").toURI(), p.getParameterURI("RaceDataSheet"));
		assertEquals(new File(tmp.getRoot(), "sheet.html").toURI().toURL(), p.getParameterURL("RaceDataSheet"));
		// getURIs lists the files that were read, in order.
		assertEquals(Arrays.asList(uri), p.getURIs());
	}

	/** Several files: later keys win, "-key:" deletes, file values beat derived defaults. */
	@Test(timeout = 10000)
	public void laterFilesReplaceAndDeleteKeys() throws Exception {
		URI a = file("a.txt", "X:1", "Y:2", "filebase:http://h/base");
		// "-x:" removes X even though the key was written in upper case; deleting a key that no
		// file set, as "-Unknown:", causes no error.
		URI b = file("b.txt", "-x:", "Y:20", "-Unknown:", "Z:3");
		IParameterSet p = new DefaultParameterSetFactory().createParameterSet(Arrays.asList(a, b));
		assertFalse(p.isParameter("X"));
		assertNull(p.getParameter("X"));
		assertEquals(20, p.getParameterInt("Y"));
		assertEquals(3, p.getParameterInt("Z"));
		// The filebase given in a.txt wins over the derived one.
		assertEquals("http://h/base", p.getParameter("filebase"));
		assertEquals(Arrays.asList(a, b), p.getURIs());

		// A file that cannot be read leaves an empty set with only the derived default.
		IParameterSet missing = UtilLocator.createParamerSet(new File(tmp.getRoot(), "none.txt").toURI());
		assertNull(missing.getParameter("X"));
		assertEquals("file:" + tmp.getRoot().getPath(), missing.getParameter("filebase"));
	}

	/** Values that do not parse give the caller's default (or 0, -1, black, null). */
	@Test(timeout = 10000)
	public void badValuesFallBackToDefaults() throws Exception {
		IParameterSet p = UtilLocator.createParamerSet(file("bad.txt", "N:12x", "Flag:true",
			"Unit:seconds", "Date:1 May 2024", "Blank:   ", "Empty:", "Uri:-"));
		assertEquals(7, p.getParameterInt("N", 7));
		// "12x" is not an integer, so the form without a default gives 0.
		assertEquals(0, p.getParameterInt("N"));
		assertEquals(8L, p.getParameterLong("N", 8L));
		assertEquals(1.5f, p.getParameterFloat("N", 1.5f), 0f);
		assertEquals(2.5, p.getParameterDouble("N", 2.5), 0.0);
		assertEquals(9, p.getParameterInt("Missing", 9));
		assertTrue(p.getParameterBoolean("Flag", true));
		// "true" is not read as true, while "1" was for StartReplay; the default form returns its
		// default and the other form returns false.
		assertFalse(p.getParameterBoolean("Flag"));
		assertEquals(TimeUnit.HOURS, p.getParameterEnum(TimeUnit.class, "Unit", TimeUnit.HOURS));
		// "seconds" does not match SECONDS, so enum names match with case; with no default,
		// TimeUnit's first constant, NANOSECONDS, comes back.
		assertEquals(TimeUnit.NANOSECONDS, p.getParameterEnum(TimeUnit.class, "Unit"));
		// A date in another layout, or an absent key, gives -1.
		assertEquals(-1L, p.getParameterDateLong("Date"));
		assertEquals(-1L, p.getParameterDateLong("Missing"));
		assertEquals(Color.BLACK, p.getParameterColor("Empty"));
		// "-" does not give a URI, so null comes back, as it does for a missing key.
		assertNull(p.getParameterURI("Uri"));
		assertNull(p.getParameterURI("Missing"));
		// A value made only of spaces counts as absent.
		assertFalse(p.isParameter("Blank"));
		// An empty value also falls back to the given default.
		assertEquals("d", p.getParameter("Empty", "d"));
	}

	/** A value that is not a UUID still gives one, built from its first eight characters. */
	@Test(timeout = 10000)
	public void uuidFromOtherText() throws Exception {
		IParameterSet p = UtilLocator.createParamerSet(file("ids.txt", "One:race-one", "Two:race-two",
			"Again: race-one", "Ab:ab"));
		UUID one = p.getParameterUUID("One");
		assertNotEquals(one, p.getParameterUUID("Two"));
		// The leading space is dropped, so " race-one" gives the same UUID as "race-one".
		assertEquals(one, p.getParameterUUID("Again"));
		// A two-character value yields a UUID whose low 64 bits are zero.
		assertEquals(new UUID(24930L, 0L), p.getParameterUUID("Ab"));
	}
}
