package com.st.stlinkupgrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A probe folder of the test's own: a copy of stubs/probes, which the driver stand-in then lists
 */
public class Probes
{
	public static final String V2_1  = "0670FF485550755187121523";	// ST-Link/V2-1, outdated MSD/VCP firmware
	public static final String BLANK = "55FF6B065177495619420887";	// blank ST-Link/V2

	protected final Path m_folder;

	public Probes() throws IOException
	{
		m_folder = Files.createTempDirectory("probes");
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/probes"), "*.properties")) {
			for (Path file : files)
				Files.copy(file, m_folder.resolve(file.getFileName()));
		}
		System.setProperty("stlink.probes", m_folder.toString());
	}

	public void Add(String id, String keys) throws IOException
	{
		Files.writeString(m_folder.resolve(id + ".properties"), keys.replace(' ', '\n'));
	}

	public byte[] Flash(String id) throws IOException
	{
		return Files.readAllBytes(m_folder.resolve(id + ".flash"));
	}

	public String Text(String id, int offset, int length) throws IOException
	{
		return new String(Flash(id), offset, length, StandardCharsets.ISO_8859_1);
	}

	/**
	 * The deciphered placeholder image from 0x08004000, the type character in the parameter page and
	 * the valid-firmware flag in the last 4 bytes
	 */
	public void AssertProgrammed(String id, String image, char type) throws IOException
	{
		byte[] flash = Flash(id);
		assertArrayEquals((image + " placeholder ").repeat(400).substring(0, 5000).getBytes(StandardCharsets.ISO_8859_1),
				Arrays.copyOfRange(flash, 0x4000, 0x4000 + 5000));
		assertEquals(type, flash[0x3C20]);
		assertEquals("d32700a5", HexFormat.of().formatHex(flash, flash.length - 4, flash.length));
	}
}
