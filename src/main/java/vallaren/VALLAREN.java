package vallaren;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Duplicates eligible creatures in the override folder: each eligible area actor gets a shifted
 * copy, each eligible script creature block gets a copy naming the duplicate, and the new names
 * are listed in TheHorde_CRE so a later run can delete them.
 */
public class VALLAREN {

    /**
     * Changes the caller's array in place, then writes it as override/HORDn.CRE, replacing any
     * file of that name; returns the name without extension.
     */
    public static String dupCre(byte[] creByte, String creName, int creNo, String overrideLoc) throws IOException {
        // creNo starts at 1000, so "HORD" plus four digits is exactly 8 characters, filling the
        // 8-byte name field it is later written into, up to HORD9999.
        String newCreName = "HORD" + Integer.toString(creNo);

        //blanking out the script name and setting it to "None"
        byte scriptName[] = new byte[32];
        // Zeroing all 32 bytes first leaves no old characters after "None".
        System.arraycopy(scriptName, 0, creByte, 0x280, 32);
        System.arraycopy("None".getBytes(StandardCharsets.US_ASCII),0,creByte,0x280, 4);
        //blanking out the dialogue resref
        byte dialogueName[] = new byte[32];
        System.arraycopy(dialogueName, 0, creByte, 0x2cc, 8);

        //writing the duplicate under the new creature name
        Files.write(Paths.get(overrideLoc, newCreName+".CRE"), creByte);
        return newCreName;
    }

    public static void main(String[] args) throws URISyntaxException, IOException {
        Io ioU = new Io();
        // user.dir is the working directory, so the tool must be started from the folder that
        // holds override.
        String exeLocation = ioU.getExeLoc();
        String overrideLoc = ioU.PathCombine(exeLocation, "override");

        // Waits for a key press so the message stays visible before exiting.
        if(!ioU.PathExists(overrideLoc)) {
            System.out.println("can't find override folder!");
            System.in.read();
            System.exit(0);
        }

        // Run mode: the list file without the override/VALLAREN marker removes duplicates, the
        // marker without the list patches, and anything else asks for setup.
        String duplicatedCreaturesFile = "TheHorde_CRE";
        //checking if directory exists in override folder
        String fileCheck = Paths.get(overrideLoc, "VALLAREN").toString();
        String TheHorde_CRE_LOC = Paths.get(exeLocation, duplicatedCreaturesFile).toString();

        ConsolePrecent c_percent = null;

        //removing duplicated cre files in the override folder.
        if(ioU.PathExists(duplicatedCreaturesFile) &&!ioU.PathExists(fileCheck)) {
            // Names are comma-separated without extension, as saved when patching ends; the
            // relative name resolves to the same file as TheHorde_CRE_LOC.
            String TheHorde_CRE[] = ioU.FileReadAllText(duplicatedCreaturesFile).split(",");
            c_percent = new ConsolePrecent(TheHorde_CRE.length, "deleting VALLAREN cre - ");

            //if THeHorde_CRE exists in the file location it means that the duplicated creatures need to be removed
            //doing so by reading the list of duplicated creatures names and removing them one by one.
            int currentCreatureCount = 0;
            System.out.println();
            c_percent.showPercent(currentCreatureCount);
            for(String cre : TheHorde_CRE) {
                currentCreatureCount++;
                c_percent.showPercent(currentCreatureCount);

                ioU.deleteFile(ioU.PathCombine(overrideLoc, cre+".CRE"));
            }
            // The list is deleted last, so an interrupted removal runs again on the next start;
            // delete failures are ignored.
            ioU.deleteFile(TheHorde_CRE_LOC);
            System.out.println();
            System.exit(0);
        }
 
        //if the foldercheck is missing, or the list of duplicates is left over, the user needs to run setup first
        if(!ioU.PathExists(fileCheck) || (ioU.PathExists(fileCheck) && ioU.PathExists(duplicatedCreaturesFile))) {
            System.out.println("Please execute SETUP-VALLAREN.exe");
            System.in.read();
            System.exit(0);
        }

        //getting all creature file names in override folder
        List<String> creaturesFilesPath = ioU.getFiles(overrideLoc,"(?iu).*\\.cre");
        List<String> creaturesFiles = new ArrayList<String>();
        for(String creFile: creaturesFilesPath) {
            creaturesFiles.add(ioU.getFileNameWithoutExtension(creFile));
        }

        //making a list of dialogues
        List<String> dialogueFilesPath = ioU.getFiles(overrideLoc,"(?iu).*\\.dlg");
        List<String> dialogueFiles = new ArrayList<String>();
        c_percent = new ConsolePrecent(dialogueFilesPath.size(), "prying dialogue files - ");
        int currentDialogueFile = 0;
        System.out.println();
        for(String dialogueFile: dialogueFilesPath) {
            currentDialogueFile++;
            c_percent.showPercent(currentDialogueFile);
            //parentheses  found in a dialog suggests it's a dialogue
            if(ioU.FileReadAllText(dialogueFile).contains("(")) {
                // Upper-cased to match the upper-cased dialogue resref read from each creature.
                dialogueFiles.add(ioU.getFileNameWithoutExtension(dialogueFile).toUpperCase());
            }
        }
        System.out.println();
        List<String> areaFiles = ioU.getFiles(overrideLoc,"(?iu).*\\.are");
        int currentAreaFileCount = 0;
        if(areaFiles.size() > 0) {
            System.out.println();
            c_percent = new ConsolePrecent(areaFiles.size(), "patching area files - ");
            c_percent.showPercent(currentAreaFileCount);
        }
        // Original name to duplicate name, shared by the area and script passes, so each creature
        // is copied once and every reference uses the same duplicate.
        Map<String, String> duplicatedCreatures = new HashMap<String, String>(); 
        int creatureNo = 1000;
        String creatureDialogue = "";
        //patching area files
        for(String areaFile: areaFiles) {
            currentAreaFileCount++;
            c_percent.showPercent(currentAreaFileCount);

            byte areaByteArr[] = ioU.FileReadAllBytes(areaFile);
            int triggersOffset = ioU.byteToInt32(areaByteArr, 0x5c);
            // Actor records fill the gap from 0x11c up to the triggers offset; triggers at 0x33c
            // means (0x33c-0x11c)/0x110 = 2 actors.
            int actorsOffset = 0x11c;
            
            //triggers start right where actors start: no actors to duplicate
            if(triggersOffset == actorsOffset) 
                continue;

            //0x110 length of an actor in area header
            byte tempMobByte[] = new byte[0x110];
            List<byte[]> addMobs = new ArrayList<byte[]>();
            String mobName = "";

            // Steps one 0x110-byte actor record at a time; the creature name is the 8 bytes at
            // record offset 0x80.
            for(int i=actorsOffset; i<triggersOffset;i+=0x110) {
                //0x80 = mob name offset on a mob
                if(i+0x80<areaByteArr.length) {
                    //get the name of the mob found in the current mob info
                    mobName = ioU.getStrFromByteArrASCII(areaByteArr,i+0x80,8).toUpperCase();
                    //if the mob file is found in the override folder, then duplicate it and update the mob name in the arr byte
                    if(creaturesFiles.contains(mobName)) {
                        byte creatureByte[] = ioU.FileReadAllBytes(ioU.PathCombine(overrideLoc, mobName+".CRE"));
                        creatureDialogue = ioU.getStrFromByteArrASCII(creatureByte, 0x2cc, 8).toUpperCase();
                        //skip creatures with a dialogue, a too small file, or excluded values at 0x1cc and 0x270
                        if(!dialogueFiles.contains(creatureDialogue) && creatureByte.length >0x70 
                            && ioU.byteToInt32(creatureByte, 0x1cc) != Integer.MAX_VALUE 
                            && (creatureByte[0x270]&0xFF) != 0x1 && (creatureByte[0x270]&0xFF) != 0x2 && (creatureByte[0x270]&0xFF) != 0x3 && (creatureByte[0x270]&0xFF) != 0x4 && (creatureByte[0x270]&0xFF) != 0x5
                            && (creatureByte[0x270]&0xFF) != 0x14 && (creatureByte[0x270]&0xFF) != 0x1E && (creatureByte[0x270]&0xFF) != 0x80) {
                            
                            if(!duplicatedCreatures.containsKey(mobName)) {
                                String newCreName = dupCre(creatureByte, mobName, creatureNo,overrideLoc);
                                duplicatedCreatures.put(mobName,newCreName);
                                creatureNo++;
                            }

                            //a new byte[] array for every new mob, so that the
                            //same byte array chunk isn't added to the addMobs several times.
                            tempMobByte = new byte[0x110];
                            // The whole record is copied, then its name is overwritten with the
                            // 8-byte duplicate name, so no old characters remain.
                            System.arraycopy(areaByteArr,i, tempMobByte, 0, 0x110);
                            System.arraycopy(duplicatedCreatures.get(mobName).getBytes(StandardCharsets.US_ASCII),0, tempMobByte, 0x80, duplicatedCreatures.get(mobName).getBytes(StandardCharsets.US_ASCII).length);
                            addMobs.add(tempMobByte);
                        }
                    }
                }
            }
            // patching area files
            if(addMobs.size()>0) {
                //number of mobs * the length of a mob definition in area files
                int addedActorsLength = addMobs.size()*0x110;
                // The file grows by one record per copy, and every section after the actor table
                // moves: 3 copies shift offsets by 3*0x110 = 0x330.
                byte[] newArea = new byte[areaByteArr.length + addedActorsLength];
                //direct copy of bytes until actor count
                System.arraycopy(areaByteArr, 0, newArea, 0, 0x58);
                // The 16-bit little-endian count at 0x58 is raised by the number of copies.
                byte numberOfActors[] = ioU.shortToByte((short) (ioU.byteToInt16(areaByteArr, 0x58)+addMobs.size()));
                System.arraycopy(numberOfActors, 0, newArea, 0x58, 2);

                System.arraycopy(areaByteArr, 0x5a, newArea, 0x5a, 2);
                
                //altering the address of the following types found at an area.
                //if the offset is not zero then it needs to move past the added mobs, otherwise it stays zero in the new file.
                int offset = 0x5c;
                // triggers

                // Reuses the triggers offset read before the actor scan.
                int tmp = triggersOffset;

                byte objectOffset[] = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);

                offset = 0x60;
                // spawn points
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);
                System.arraycopy(areaByteArr,100,newArea,100,4);

                offset = 104;
                // entrance
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);

                System.arraycopy(areaByteArr,108,newArea,108,4);
                offset = 112;
                // containers
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);

                System.arraycopy(areaByteArr,116,newArea,116,2);
                System.arraycopy(areaByteArr,118,newArea,118,2);
                offset = 120;
                // items
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);

                offset = 124;
                // vertices
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);

                System.arraycopy(areaByteArr,128,newArea,128,2);
                System.arraycopy(areaByteArr,130,newArea,130,2);
                offset = 132;
                // ambients
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);
                offset = 136;
                // variables
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);

                System.arraycopy(areaByteArr,140,newArea,140,2);
                System.arraycopy(areaByteArr,142,newArea,142,2);

                offset = 144;
                // flags
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);
                System.arraycopy(areaByteArr,148,newArea,148,12);

                offset = 160;
                // explored bitmap
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);
                System.arraycopy(areaByteArr,164,newArea,164,4);

                offset = 168;
                // doors
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);
                System.arraycopy(areaByteArr,172,newArea,172,4);

                offset = 176;
                // animations
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);

                System.arraycopy(areaByteArr,180,newArea,180,4);
                offset = 184;
                // tiled objects
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);

                offset = 188;
                // songs
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);

                offset = 192;
                // rest encounters
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);

                offset = 196;
                // automap notes
                tmp = ioU.byteToInt32(areaByteArr, offset);

                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);
                System.arraycopy(areaByteArr,200,newArea,200,4);
                offset = 204;
                // projectile traps
                tmp = ioU.byteToInt32(areaByteArr, offset);
                objectOffset = ioU.intToByte(tmp+(tmp==0?0:addedActorsLength));
                System.arraycopy(objectOffset, 0, newArea, offset, 4);

                System.arraycopy(areaByteArr,208,newArea,208,4);
                // 212+72 = 284 = 0x11c, so these bytes complete the header up to the actor table.
                System.arraycopy(areaByteArr,212,newArea,212,72);

                // Copies are placed at 0x11c, ahead of the original actors, which move back
                // together with everything after them.
                int j = actorsOffset;
                for(int i=0;i<addMobs.size();i++) {
                    // 0x20 is an actor's X coordinate offset. 30 is the coordinate shift
                    System.arraycopy(ioU.shortToByte((short) (ioU.byteToInt16(addMobs.get(i),0x20)+30)), 0, addMobs.get(i), 0x20, 2);
                    // Both coordinates grow by 30, e.g. (100, 200) becomes (130, 230), so a copy
                    // does not stand on its original's spot.
                    System.arraycopy(ioU.shortToByte((short) (ioU.byteToInt16(addMobs.get(i),0x22)+30)), 0, addMobs.get(i), 0x22, 2);

                    //add mob to address j, incrementing by mob length seize as an offset 0x110...
                    System.arraycopy(addMobs.get(i),0, newArea, j, 0x110);
                    j+=0x110;
                }
                // Everything from 0x11c on, original actors included, follows the inserted copies
                // with its content unchanged.
                System.arraycopy(areaByteArr,actorsOffset, newArea, actorsOffset+addedActorsLength, areaByteArr.length-actorsOffset);
                // Overwrites the area file in place.
                Files.write(Paths.get(areaFile), newArea);
            }
        }

        // Script token delimiters: each one ends the current token, and the delimiter itself
        // becomes the first character of the next token.
        Map<Character, Boolean> evaluateObject = new HashMap<Character, Boolean>();
        evaluateObject.put(' ',true);
        evaluateObject.put('\r',true);
        evaluateObject.put('\n',true);
        evaluateObject.put('"',true);
        evaluateObject.put('\0',true);
        
        //bcs creature duplication.
        List<String> bcsFiles = ioU.getFiles(overrideLoc,"(?iu).*\\.bcs");
        
        if(areaFiles.size() > 0) {
            System.out.println();
            System.out.println();
        }
        
        int currentBcsFilesCount = 0;
        c_percent = new ConsolePrecent(bcsFiles.size(), "patching bcs files - ");
        for(String bcsFile: bcsFiles) {
            currentBcsFilesCount++;
            c_percent.showPercent(currentBcsFilesCount);

            String bcsFileString = ioU.FileReadAllText(bcsFile);

            StringBuilder newBcs = new StringBuilder();
            String currentObj = "";
            StringBuilder creature = new StringBuilder();
            StringBuilder dupCreature = new StringBuilder();
            StringBuilder str = new StringBuilder();
            String creatureName = "";
            boolean inString = false;
            boolean inCreature = false;
            boolean duplicateCreature = false;
            // Tokens pass straight to newBcs outside a creature block; inside one, from a 7OB
            // token up to and including the next AC token, they go to creature and dupCreature.
            for(int i=0;i<bcsFileString.length();i++) {
                char c = bcsFileString.charAt(i);
                // Between quotes, every character but the quote is collected as the quoted name.
                if(inString) {
                    if(c != '"') {
                        str.append(c);
                    }
                }

                if(evaluateObject.containsKey(c)) {
                    if(c=='"' && inString) {
                        // Trimmed and upper-cased like the area actor names; only names inside a
                        // creature block are candidates.
                        creatureName = str.toString().trim().toUpperCase();
                        if(inCreature) {
                            if(creaturesFiles.contains(creatureName)) {                          
                                byte creatureByte[] = ioU.FileReadAllBytes(Paths.get(overrideLoc, creatureName+".CRE").toString());
                                creatureDialogue = ioU.getStrFromByteArrASCII(creatureByte, 0x2cc, 8).toUpperCase();
                                //skip creatures with a dialogue, a too small file, or excluded values at 0x1cc and 0x270
                                if(!dialogueFiles.contains(creatureDialogue) && creatureByte.length >0x70 
                                    && ioU.byteToInt32(creatureByte, 0x1cc) != Integer.MAX_VALUE 
                                    && (creatureByte[0x270]&0xFF) != 0x1 && (creatureByte[0x270]&0xFF) != 0x2 && (creatureByte[0x270]&0xFF) != 0x3 && (creatureByte[0x270]&0xFF) != 0x4 && (creatureByte[0x270]&0xFF) != 0x5
                                    && (creatureByte[0x270]&0xFF) != 0x14 && (creatureByte[0x270]&0xFF) != 0x1E && (creatureByte[0x270]&0xFF) != 0x80) {
                                    
                                    if(!duplicatedCreatures.containsKey(creatureName)) {
                                        String newCreName = dupCre(creatureByte, creatureName, creatureNo,overrideLoc);
                                        duplicatedCreatures.put(creatureName,newCreName);
                                        creatureNo++;
                                    }
                                    // Marks the whole block for duplication; this is acted on when
                                    // the block's AC token arrives.
                                    duplicateCreature = true;
                                }
                            }
                        }
                        inString = false;
                        str = new StringBuilder();
                    }
                    else if(c=='"' && inString==false) {
                        inString = true;
                    }
                    
                    if(currentObj.trim().equals("7OB")) {
                        inCreature = true;
                        // A name read before the block replaces nothing in it.
                        creatureName = "";
                    }
                    else if(inCreature) {
                        creature.append(currentObj);
                        if(creatureName.length() > 0 && duplicatedCreatures.containsKey(creatureName)) {
                            // The token still holds the opening quote, so the copy gets the quote
                            // plus the duplicate's name, and the closing quote starts the next
                            // token.
                            dupCreature.append('"'+duplicatedCreatures.get(creatureName));
                            // Cleared so only this one token is replaced.
                            creatureName = "";
                        }
                        else {
                            dupCreature.append(currentObj);
                        }
                        // The AC token closes the block: the original is kept, then, if marked, a
                        // new AC line and the renamed copy follow it.
                        if(currentObj.trim().equals("AC")) {
                            newBcs.append(creature);
                            if(duplicateCreature)
                            {
                                newBcs.append("\nAC");
                                newBcs.append(dupCreature);
                            }
                            //fresh stringBuilders for the next creature block
                            creature = new StringBuilder();
                            dupCreature = new StringBuilder();
                            inCreature = false;
                            duplicateCreature = false;
                        }
                        currentObj = "";
                    }
                    else {
                        newBcs.append(currentObj);
                        currentObj = "";
                    }
                }
                currentObj += c;

                //append last object once the end of the string is reached
                if(i+1 >= bcsFileString.length() && currentObj.trim() != "") {
                    newBcs.append(currentObj);
                }
            }
            
            Files.write(Paths.get(bcsFile), newBcs.toString().getBytes());
        }

        //writing all duplicated creature files in __EXE_LOCATION__/TheHorde_CRE 
        //only script names not the extension
        Files.write(Paths.get(exeLocation,duplicatedCreaturesFile), (String.join(",", duplicatedCreatures.values())).getBytes());
        System.out.println();
    }
}
