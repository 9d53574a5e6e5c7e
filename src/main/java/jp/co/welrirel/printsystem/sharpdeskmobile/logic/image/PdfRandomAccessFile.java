/*
 * Opens a file read-only and maps all of it into memory, then reads bytes, lines and blocks from
 * the mapped buffer at its current position, the way RandomAccessFile does. All positions are int
 * buffer offsets. Line reading checks ConvertJpeg.forceClose before each byte, so another thread
 * can stop a long scan. close drops the buffer and closes the channel and the file.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;

/**
 * RandomAccessFileのように、メモリマップトファイルにアクセスします。<br>
 *
 */
public class PdfRandomAccessFile {
    private RandomAccessFile pdfFile = null;
    private File sourceFile = null;
    private FileChannel fc = null;
    private MappedByteBuffer byteBuffer = null;

	public PdfRandomAccessFile(File filePath) throws IOException {
        pdfFile = new RandomAccessFile(filePath, "r");
        sourceFile = filePath;
        fc = pdfFile.getChannel();
        boolean mapped = false;
        try {
            // The whole file is mapped in one call. If mapping throws, the finally block closes
            // the file and the exception reaches the caller.
            byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            mapped = true;
        } finally {
            if (!mapped) {
                try {
                    pdfFile.close();
                } catch (IOException e) {
                }
            }
        }
	}
    public File getSourceFile() {
        return sourceFile;
    }
	
    public void close() {
    	// The buffer reference is dropped, but the mapping itself stays valid until it is garbage
    	// collected; closing the channel does not unmap it.
    	byteBuffer = null;
		try {
			fc.close();
		} catch (IOException e) {
		}
		try {
			pdfFile.close();
		} catch (IOException e) {
		}
    }

    public int getCapacity() {
    	return byteBuffer.capacity();
    }
    
    /**
     * byteBufferの位置が終端かを判定
     * @return 終端: true
     */
    public boolean getEOF() {
    	if (byteBuffer.position() == byteBuffer.capacity()) {
    		return true;
    	} else {
    		return false;
    	}
    }

	public long getFilePointer() {
		return byteBuffer.position();
	}

    public byte[] readLineBytes() throws ForceCloseException {
	    final int startcp = byteBuffer.position();
	    final long length = byteBuffer.capacity();

		// 改行コードのバイト数
		int cnt = 0;
		while (byteBuffer.position() < length) {
			// The flag is reset before throwing, so a single request stops a single read.
			if (ConvertJpeg.forceClose) {
				ConvertJpeg.forceClose = false;
				throw new ForceCloseException();
			}
			byte b = byteBuffer.get();
			if (b == '\n') {
				cnt = 1;
				break;
			}
			// A line may end in "\n", "\r\n" or a lone "\r". For "ab\r\ncd" read from 0, both
			// terminator bytes are consumed: cnt is 2 and endcp is 4.
			if (b == '\r') {
				cnt = 1;
				if (!this.getEOF()) {
					b = byteBuffer.get();
					if (b == '\n') {
						cnt++;
					} else {
						// A byte that follows a lone "\r" is stepped back over, so it starts the
						// next line.
						byteBuffer.position(byteBuffer.position() - 1);
					}
				}
				break;
			}
		}
		final int endcp = byteBuffer.position();
		
		// 位置を戻して改行コードを除く
		byte[] line = null;
		// The line length leaves out the terminator; in the example it is 4 - 0 - 2 = 2 bytes,
		// "ab". An empty line, or a read at end of file, yields a zero-length array.
		if (endcp - startcp - cnt > 0) {
			line = new byte[endcp - startcp - cnt];
			byteBuffer.position(startcp);
			byteBuffer.get(line);
			if (cnt > 0) {
				// Reading the line bytes stops before the terminator, so the position is moved
				// past the terminator again; with no terminator the position already equals endcp.
				byteBuffer.position(endcp);
			}
		} else {
			line = new byte[0];
		}
		return line;
    }

    public String readLine() throws ForceCloseException {
    	byte[] line = readLineBytes();
    	// The bytes are decoded with the platform's default charset.
    	String lineStr = new String(line);
    	return lineStr;
    }

	public void seek(long length) {
		// The long is cast to int, which matches the int positions of the mapped buffer.
		byteBuffer.position((int)length);
	}
	
    public ByteBuffer read(final byte[] dst, final int offset, final int length) {
    	// This returns the buffer itself, not a byte count, and throws BufferUnderflowException if
    	// fewer than length bytes remain.
    	return byteBuffer.get(dst, offset, length);
    }

}
