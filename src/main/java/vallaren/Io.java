/*
 * Wraps file-system calls and little-endian conversions between integers and byte arrays. The file
 * helpers resolve string paths through java.nio and return strings, lists or byte arrays. Every
 * integer helper reuses one four-byte buffer, clearing it before each write or read.
 */
package vallaren;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Io {
    /**
     * The array handed back by the int and short writers is this buffer's backing array, so the
     * next conversion overwrites it; copy the bytes before calling again.
     */
    private ByteBuffer _intShifter = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    public Io() { 
        
    }

    public boolean PathExists(String path) {
        return Files.exists(Paths.get(path));
    }

    public String getExeLoc() throws URISyntaxException {
        return System.getProperty("user.dir");
    }

    public String PathCombine(String p1, String p2) {
        return Paths.get(p1, p2).toString();
    }

    public String FileReadAllText(String path) throws IOException {
        // Each read echoes its path to the console first.
        System.out.println(path);
        return (new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public byte[] FileReadAllBytes(String path) throws IOException {
        return (Files.readAllBytes(Paths.get(path)));
    }

    public void FileWriteAllByte(String path, byte bytes[]) throws IOException {
        Files.write(Paths.get(path), bytes);
    }

    public void deleteFile(String path) {
        try {
            // A missing file or any other IOException is silently ignored.
            Files.delete(Paths.get(path));
        } catch (IOException ex) { }
    }
    
    public List<String> getFiles(String path, String searchPattern)
    {
        File[] listOfFiles = new File(path).listFiles();
        List<String> fileArrStr = new ArrayList<String>();

        // listFiles returns null when the path is not a readable directory, and the null check
        // turns that into an empty list.
        for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
            // Pattern.matches needs the whole file name to match the expression, not just a part
            // of it.
            if (listOfFiles[i].isFile() && Pattern.matches(searchPattern, listOfFiles[i].getName())) {
                fileArrStr.add(listOfFiles[i].getAbsolutePath());
            }
        }
        return fileArrStr;
    }
    public String getFileNameWithoutExtension(String str) {
         str = new File(str).getName();
         String fileName = "";
        if (str != null) {
            // Only the last dot is cut, so "a.b.cre" gives "a.b" and ".cre" gives "".
            int pos = str.lastIndexOf(".");
            
            if (pos == -1)
                return str;
            else
                fileName = str.substring(0, pos);
        }
        return fileName;
    }
    public byte[] intToByte(int value) {
        _intShifter.clear();
        // With little-endian order, the value 1 becomes the bytes 1, 0, 0, 0.
        _intShifter.putInt(value);
        return _intShifter.array();
    }
    public byte[] shortToByte(short value) {
        _intShifter.clear();
        // little endian: the short value ends up in the first two bytes
        _intShifter.putInt(value);
        return _intShifter.array();
    }
    public int byteToInt32(byte data[], int offset) {
        return byteToInt(data,offset,32);
    }
    public short byteToInt16(byte data[], int offset) {
        _intShifter.clear();
        // Reads two bytes at offset as little-endian, so bytes 0x2C, 0x01 give 300.
        _intShifter.put(data, offset, 2);
        _intShifter.flip();
        return _intShifter.getShort();
    }
    public int byteToInt(byte data[], int offset, int size) {
        _intShifter.clear();
        // getInt needs four bytes after the flip, so only a size of 32 reads without a
        // BufferUnderflowException.
        _intShifter.put(data, offset, size/8);
        _intShifter.flip();
        return _intShifter.getInt();
    }
    public String getStrFromByteArrASCII(byte[] bArr, int start, int length) {
        // Decodes as UTF-8, then turns NUL padding into spaces and trims it, so "ABC" padded with
        // NULs gives "ABC".
        return (new String(bArr, start, length ,StandardCharsets.UTF_8)).replace('\0', ' ').trim();
    }
}
