package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class VideoFile
{
	public long size = -1;

	private String extension;
	private static final String[] UNITS;

	public String directory;
	public String baseName;
	private static final float[] UNIT_DIVISORS;
	
	private static final String[] VIDEO_EXTENSIONS;
	
	public VideoFile(String filePathUrl) throws IOException
	{
		this(filePathUrl, fileSizeOf(filePathUrl));
	}
	
	private static long fileSizeOf(String filePath) throws IOException
	{					
		// The connection is closed in finally, whether fileSize returns or throws.
		final FileConnection connection = (FileConnection) Connector.open(filePath, Connector.READ);
		try {
			return connection.fileSize();
		} finally {
			connection.close();
		}
	}

	/** Formats the size with one decimal digit in the first unit that gives a value below 100. */
	public final String getSizeText()
	{		
		for (int i = 0; i < UNIT_DIVISORS.length; i++) 
		{					
			// Example: 150 bytes is not below 100 in B, but 150/1024 = 0.146 kB is; rawInt =
			// (int)(0.5 + 1.46) = 1, intPart is 0 and fracPart is 1, giving 0.1 kB. In the same
			// way, 1536 bytes gives 1.5 kB.
			final float value = (this.size / UNIT_DIVISORS[i]);
			if (value < 100)
			{
				final int N_DIGITS = 1;
								
				final StringBuffer number = new StringBuffer();
				
				final StringBuffer buffer = new StringBuffer();
				
				
					float pow10 = 10.f;
					if (N_DIGITS == 0)
					{
						pow10 = 1.f;
					}
					else
					{
						// With N_DIGITS at 1 this loop does not run, so pow10 stays 10 and one
						// decimal digit is kept.
						for (int j = N_DIGITS-1; j > 0; j--)
						{
							pow10 *= 10.f;
						}
					}										
				
					final int rawInt = (int) (0.5 + (((double) value)
							* pow10));
					final int intPart = (int) (((double) rawInt) / pow10);
					buffer.append(intPart);

				if (N_DIGITS > 0)
				{
					final int fracPart = (int) (((double) rawInt)
							- (((double) intPart) * pow10));
					buffer.append(".");	
					
					// A zero fraction still prints one digit, so 2048 bytes gives 2.0 kB.
					if (fracPart == 0)
					{
						for (int j = 0; j < N_DIGITS; j++)
						{
							buffer.append(0);
						}
					}
					else
					{
						buffer.append(fracPart);
					}				
				}
				
				return number
						.append(buffer.toString())
						.append(UNITS[i]).toString();
			}
		}
		
		// Reached only when the size is 100 GB or more.
		final StringBuffer buffer = new StringBuffer();			
		buffer.append(">100").append(UNITS[UNITS.length-1]);				
		
		return buffer.toString();
	}
	
	private VideoFile(String filePathUrl, long size)
	{
		this.size = size;
		
		// The prefix check ignores case, but getUrl always writes the prefix in lower case.
		if (filePathUrl.toLowerCase().startsWith("file:///"))
		{
			if (VideoFile.isVideoPath(filePathUrl))
			{
				{
					final int lastSlash = filePathUrl.lastIndexOf("/".charAt(0));
					this.directory = filePathUrl.substring("file:///".length(),
							lastSlash
							+1);
				}		
				int lastDot;
				{
					lastDot = filePathUrl.lastIndexOf('.');									
					this.extension = filePathUrl.substring(lastDot+1);
				}
											
				this.baseName = filePathUrl.substring(filePathUrl.lastIndexOf("/".charAt(0))+1, lastDot);
			}
			else
			{
				throw new IllegalArgumentException(TextUtil.format("Path '{0}' does not correspond to a video file.", filePathUrl));
			}
		}
		else
		{
			throw new IllegalArgumentException(TextUtil.format("File path '{0}' doesn't start with '{1}'.", filePathUrl, "file:///"));
		}
	}
	
	public final String getUrl()
	{
		return new StringBuffer().append("file:///").append(this.directory)
				.append(this.baseName).append('.').append(this.extension).toString();
	}

	public final String getLabelText()
	{
		return new StringBuffer().append(this.baseName).append('.').append(this.extension).toString();
	}

	public final int hashCode()
	{
		return new StringBuffer().append(getUrl()).append(this.size).toString().hashCode();
	}
	
	public final StreamSource openFile()
	{
		return new FontFactory(getUrl());
	}

	static
	{
		UNIT_DIVISORS = new float[] { 1.f, 1024.f, 1024.f*1024, 1024.f*1024*1024};
		
		UNITS = new String[] {" B", " kB", " MB", " GB"};

		VIDEO_EXTENSIONS = new String[] { ".3gp", ".3g2", ".mp4" };
	}
	
	public static boolean isVideoPath(String filePathUrl)
	{
		// Lower-casing first makes CLIP.MP4 match as well.
		final String testedPath = filePathUrl.toLowerCase();
		for (int i = 0; i < VIDEO_EXTENSIONS.length; i++)
		{
			if (testedPath.endsWith(VIDEO_EXTENSIONS[i]))
			{
				return true;
			}
		}
		return false;
	}
	
	public final boolean isPlayable()
	{
		// The conditional operator binds last. The result is false only off the emulator, on a
		// platform whose name contains Sony, for a 3gp file, and true in every other case.
		return !Config.isEmulator() && Config.getPlatformName().indexOf("Sony") != -1
				&& this.extension.toLowerCase().equals("3gp") ? false : true;
	}

	public final boolean equals(Object other)
	{
		boolean isEqual = false;
		if (other != null)
		{
			if (other instanceof VideoFile)
			{
				// Compares hash codes of the URL-and-size strings, so two files with the same URL
				// and the same size always compare equal.
				if (other.hashCode() == hashCode())
				{
					isEqual = true;
				}
			}
		}
		
		return isEqual;		
	}
	
	public final String toString()
	{
		return TextUtil.format("VideoFile[{0}]", getUrl());
	}
}
