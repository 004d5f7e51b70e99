/*
 * Runs compiled script files made of text lines of the form xN(args), one line per call, against a
 * table of named integer variables and the shared state of PetGameCanvas, BattleScreen and the
 * actors. The constructor reads the variable names, loadScript decompresses a named script into
 * the static line list, and runNext executes the line at pc only while state is 3. When pc passes
 * the last line, the script ends with state 5. Many opcodes start something that takes time
 * (moves, talk, popups, camera pans) and set state 4, which pauses runNext until state is set to 3
 * again. Arguments are comma-separated, and integer arguments may name variables instead of giving
 * literals.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ScriptRunner {
    /**
     * Shared by every runner. runNext executes only at 3; loadScript holds it at 4 while loading
     * and sets 3 on success; the end of a script sets 5.
     */
    static int state;
    /**
     * MapTrigger entries keyed by tile; setTrigger keeps at most one per tileX/tileY pair.
     */
    Vector triggers;
    /**
     * Lines of the current script in file order, including label lines that end in ':'. Static, so
     * it is shared by every runner.
     */
    static Vector lines;
    static String scriptName;
    /**
     * Index of the next line for runNext. Handlers move it: opcode 0 skips forward, 2 jumps to the
     * end, and 5 sets -1 so that runNext's increment lands on 0.
     */
    int pc;
    /**
     * Set by loadScript to the line count up to and including the first opcode 7 line; 0 when
     * there is no such line or after a script ends.
     */
    int skipIndex;
    /**
     * Variable names matched case-insensitively by findVarIndex and getVarValue; varValues holds
     * their values at the same indices, and varCount is the length of both.
     */
    static String[] varNames;
    static int varCount;
    static int[] varValues;
    /**
     * While true, opcode 9 does not move the party, createActor nudges new actors off the player,
     * and restoreState regroups the party and then clears the flag.
     */
    boolean loadingSave;
    PetGameCanvas game;

    /**
     * Loads the variable table once per runner; values start at zero because the int array is
     * freshly allocated.
     */
    public ScriptRunner(PetGameCanvas game) {
        this.triggers = new Vector();
        this.game = game;
        this.loadTable();
    }

    /**
     * Reads /script.tbd as an int count followed by that many strings in DataInputStream's
     * modified UTF-8 form. Any failure is printed and swallowed, so if reading stops partway, the
     * later varNames entries stay null.
     */
    private void loadTable() {
        DataInputStream stream = null;
        int count;

        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/script.tbd"));
            // The count is applied to varCount before the names are read, so lookups cover all
            // slots even when some names are missing.
            count = stream.readInt();
            varCount = count;
            varNames = new String[count];
            varValues = new int[count];

            for (int i = 0; i < count; ++i) {
                varNames[i] = stream.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns true once the lines are in memory and state is 3. A null or blank name, or a null
     * result from decompression, returns false with state left at 4, so runNext stays idle.
     */
    final boolean loadScript(String name) {
        setState(4);
        // pc and skipIndex are reset before the name is checked, even when loading then fails.
        this.skipIndex = 0;
        this.pc = 0;
        if (name == null) {
            return false;
        } else if (name.trim().length() <= 0) {
            return false;
        } else {
            scriptName = name;
            // The name is appended to /script/ as given.
            InputStream is = this.getClass().getResourceAsStream("/script/" + name);
            byte[] data = GameUtil.readAll(is);
            byte[] script = Decompressor.decompress(data);
            if (script == null) {
                return false;
            } else {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(script);
                DataInputStream dataStream = new DataInputStream(byteStream);
                // The old lines are dropped only after decompression succeeds, so a failed load
                // keeps the previous list.
                lines.removeAllElements();

                try {
                    // readUTF throws EOFException at the end of the data, which is the normal way
                    // out of this loop. Any other IOException is printed and keeps the lines read
                    // so far. Each line is also echoed to standard output.
                    while (true) {
                        String scriptLine;
                        lines.addElement(scriptLine = dataStream.readUTF());
                        System.out.println(scriptLine);
                        // parseOpcode runs on every line here, so a line starting with x must have
                        // digits before its '('; otherwise the parse throws out of loadScript.
                        // Example: for lines "start:", "x3(a=1)", "x7()", skipIndex becomes 3 when
                        // the third line is added.
                        if (parseOpcode(scriptLine) == 7 && this.skipIndex == 0) {
                            this.skipIndex = lines.size();
                        }
                    }
                } catch (EOFException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    dataStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Execution resumes at pc 0 of the new lines on the next runNext call.
                setState(3);
                return true;
            }
        }
    }

    /**
     * Runs one line per call. Handlers that pause set state 4 inside executeLine, but pc has
     * already been advanced, so the script later resumes at the following line.
     */
    final void runNext() {
        if (state == 3) {
            if (this.pc < lines.size()) {
                this.executeLine((String) lines.elementAt(this.pc));
                // The increment comes after the handler. Example: opcode 2 sets pc to size, and
                // size+1 still fails the bound, so the next call ends the script.
                ++this.pc;
            } else {
                // Ending clears the lines and skipIndex and asks for garbage collection. Callers
                // can detect the end by state 5.
                setState(5);
                lines.removeAllElements();
                this.skipIndex = 0;
                GameUtil.collectGarbage();
            }
        }

    }

    // script lines have the form xN(args); returns N, or -1 for other lines
    private static int parseOpcode(String line) {
        return line.startsWith("x") ? Integer.parseInt(line.substring(1, line.indexOf('('))) : -1;
    }

    /**
     * Takes the text between the first '(' and the last ')', so arguments may contain parentheses.
     * A line without both of them throws.
     */
    private static String extractArgs(String line) {
        return line.substring(line.indexOf('(') + 1, line.lastIndexOf(')'));
    }

    /**
     * Lines ending in ':' are labels and are skipped. Every other line must carry both an opcode
     * and parentheses.
     */
    private void executeLine(String line) {
        if (line.charAt(line.length() - 1) != ':') {
            int opcode = parseOpcode(line);
            String args = extractArgs(line);
            // Opcodes with no case, and those with empty cases, fall through with no effect.
            switch (opcode) {
                case 0: {
                    // Arg 1 is the condition and arg 2 the label. A missing label makes getIntArg
                    // return -1, which matches any x1 line; a non-numeric label that is not a
                    // variable parses to 0.
                    int label = this.getIntArg(args, 2);
                    if (!this.evalCondition(getArg(args, 1))) {
                        // skip forward to the matching x1 label line
                        for (int i = this.pc; i < lines.size(); ++i) {
                            String next = (String) lines.elementAt(i);
                            // The scan starts at pc, which is still this x0 line, and pc rises
                            // with i. Example: x0 at 5 and x1 with label 2 at 8 leave pc at 8, and
                            // runNext's increment resumes at 9. With no match, pc reaches the end
                            // and the script finishes.
                            if (label == -1 && parseOpcode(next) == 1
                                    || label >= 0 && parseOpcode(next) == 1 && this.getIntArg(extractArgs(next), 1) == label) {
                                break;
                            }

                            ++this.pc;
                        }
                    }
                    break;
                }
                case 2:
                    this.pc = lines.size();
                    break;
                case 3: {
                    // Assignment "name=expr" with at most one binary operator. The operators are
                    // tried in this order and the first one found anywhere in args wins, so
                    // "a=b-c*d" splits at '-'.
                    String[] operators = new String[]{"+", "-", "*", "/", "%"};
                    // The target must be in the variable table. An unknown name gives index -1,
                    // and varNames[-1] throws.
                    String varName = splitField(args, 1, "=");
                    int target = findVarIndex(varName);
                    int assignPos = args.indexOf('=');
                    int opPos = 0;
                    int opType = -1;

                    for (int i = 0; i < operators.length; ++i) {
                        if ((opPos = args.indexOf(operators[i])) >= 0) {
                            opType = i;
                            break;
                        }
                    }

                    if (opType >= 0) {
                        String left = args.substring(assignPos + 1, opPos).trim();
                        String right = args.substring(opPos + 1, args.length()).trim();
                        int leftValue;
                        // getVarValue gives 0 for both unknown names and variables holding 0, so
                        // literal parsing is the fallback. Example: "hp=hp+10" with hp 5 gives
                        // left 5, right 10, and result 15. "a=-5" splits at '-' with an empty left
                        // operand of 0, giving -5.
                        if ((leftValue = getVarValue(left)) == 0) {
                            leftValue = parseIntOrZero(left);
                        }

                        int rightValue;
                        if ((rightValue = getVarValue(right)) == 0) {
                            rightValue = parseIntOrZero(right);
                        }

                        int result = 0;
                        switch (opType) {
                            case 0:
                                result = leftValue + rightValue;
                                break;
                            case 1:
                                result = leftValue - rightValue;
                                break;
                            case 2:
                                result = leftValue * rightValue;
                                break;
                            case 3:
                                // Division or remainder by zero leaves the result at 0 instead of
                                // throwing.
                                if (rightValue != 0) {
                                    result = leftValue / rightValue;
                                }
                                break;
                            case 4:
                                if (rightValue != 0) {
                                    result = leftValue % rightValue;
                                }
                        }

                        setVar(varNames[target], result);
                    } else {
                        // With no operator, the right side is read as a variable when one has that
                        // name, and otherwise as a literal; non-numbers become 0.
                        String val = args.substring(assignPos + 1, args.length()).trim();
                        if (findVarIndex(val) >= 0) {
                            setVar(varNames[target], getVarValue(val));
                        } else {
                            setVar(varNames[target], parseIntOrZero(val));
                        }
                    }
                    break;
                }
                case 4: {
                    String[] actorNames = new String[11];
                    String[] directions = new String[11];
                    int[] speeds = new int[11];
                    int[] distances = new int[11];
                    boolean[] reverses = new boolean[11];

                    // Up to 11 groups of five args: actor name, direction, speed, distance and
                    // reverse. All the groups start moving in the same step, without camera
                    // follow.
                    for (int i = 0; i < 11; ++i) {
                        actorNames[i] = getArg(args, i * 5 + 1);
                        directions[i] = getArg(args, i * 5 + 2);
                        speeds[i] = this.getIntArg(args, i * 5 + 3);
                        distances[i] = this.getIntArg(args, i * 5 + 4);
                        reverses[i] = this.getBoolArg(args, i * 5 + 5);
                        // The first missing name ends the list and makes the previous group's
                        // actor the one waited on. A missing first name indexes -1 and throws.
                        // When all 11 groups are present, waitActorName is left unchanged.
                        if (actorNames[i] == null) {
                            this.game.waitActorName = actorNames[i - 1];
                            break;
                        }

                        this.startMove(findActor(actorNames[i]), parseDirection(directions[i].toLowerCase()), speeds[i], distances[i], reverses[i], false);
                    }
                    break;
                }
                case 5:
                    // If the load fails, state stays 4 and nothing more runs.
                    this.loadScript(getArg(args, 1));
                    this.pc = -1;
                    break;
                case 6:
                    this.enterScene(getArg(args, 1));
                    break;
                case 7:
                    this.restoreState();
                    break;
                case 8:
                    this.game.setMap(getArg(args, 1));
                    break;
                case 9:
                    // a loaded game keeps the position it was saved at
                    if (this.loadingSave) {
                        break;
                    }
                    // Arg 1 is a direction letter or digit, and args 2 and 3 are the coordinates
                    // for every party member.
                    this.setPartyPosition(getArg(args, 1).toLowerCase(), this.getIntArg(args, 2), this.getIntArg(args, 3));
                    break;
                case 10:
                    PetGameCanvas.player.turnTo(parseDirection(getArg(args, 1).toLowerCase()));
                    // Members after index 0 copy the player's new facing. Index 0 is the member
                    // that swapLeader makes the player.
                    for (int i = 1; i < PetGameCanvas.partyActors.size(); ++i) {
                        Actor entity = (Actor) PetGameCanvas.partyActors.elementAt(i);
                        entity.direction = PetGameCanvas.player.direction;
                    }
                    break;
                case 11: {
                    String actorName = getArg(args, 1);
                    int index = this.getIntArg(args, 2);
                    int direction = parseDirection(getArg(args, 3).toLowerCase());
                    int x = this.getIntArg(args, 4);
                    int y = this.getIntArg(args, 5);
                    this.getIntArg(args, 6);
                    // Args are name, actor type, direction code, x and y. Codes of 4 and above
                    // become an action in createActor.
                    this.createActor(actorName, index, direction, x, y);
                    break;
                }
                case 12:
                    this.removeActor(getArg(args, 1));
                    break;
                case 13:
                    findActor(getArg(args, 1)).turnTo(parseDirection(getArg(args, 2).toLowerCase()));
                    break;
                case 14:
                    this.game.waitActorName = PetGameCanvas.player.name;
                    // The player moves, and the wait follows the player's name. Args are
                    // direction, speed, distance and reverse.
                    this.startMove(PetGameCanvas.player, parseDirection(getArg(args, 1).toLowerCase()), this.getIntArg(args, 2), this.getIntArg(args, 3), this.getBoolArg(args, 4), false);
                    break;
                case 15:
                    this.game.waitActorName = getArg(args, 1);
                    // Arg 6 turns on camera follow in startMove.
                    this.startMove(findActor(this.game.waitActorName), parseDirection(getArg(args, 2).toLowerCase()), this.getIntArg(args, 3), this.getIntArg(args, 4), this.getBoolArg(args, 5), this.getBoolArg(args, 6));
                    break;
                case 16:
                    // Layout for n pets: arg 1 is n, args 2..n+1 are pet ids, then level at n+2,
                    // tutorial script at n+4, prize script at n+5, prize item at n+6, experience
                    // at n+7 and gold at n+8. Example: n=2 puts the level at 4 and the gold at 10.
                    // A missing count gives -1 and a negative array size.
                    BattleScreen.battleMode = 1;
                    BattleScreen.petIds = new int[this.getIntArg(args, 1)];

                    for (int i = 0; i < BattleScreen.petIds.length; ++i) {
                        BattleScreen.petIds[i] = this.getIntArg(args, i + 2);
                    }

                    BattleScreen.enemyLevel = this.getIntArg(args, 2 + BattleScreen.petIds.length);
                    getArg(args, 3 + BattleScreen.petIds.length);
                    this.game.battleScreen.tutorialScript = getArg(args, 4 + BattleScreen.petIds.length);
                    this.game.battleScreen.prizeScript = getArg(args, 5 + BattleScreen.petIds.length);
                    this.game.battleScreen.prizeItem = this.getIntArg(args, 6 + BattleScreen.petIds.length);
                    this.game.battleScreen.expBonus = this.getIntArg(args, 7 + BattleScreen.petIds.length);
                    this.game.battleScreen.goldBonus = this.getIntArg(args, 8 + BattleScreen.petIds.length);
                    this.game.battleScreen.setTrainer(null);
                    this.game.battleScreen.init();
                    break;
                case 17:
                    // Args are speaker, text, portrait index and paused.
                    this.showTalk(getArg(args, 1), getArg(args, 2), this.getIntArg(args, 3), this.getBoolArg(args, 4));
                    break;
                case 18: {
                    String text = getArg(args, 1);
                    int duration = this.getIntArg(args, 2);
                    this.getBoolArg(args, 3);
                    // Args are text, duration, clear background (arg 4) and text hidden (arg 5).
                    this.showDialog(text, duration, this.getBoolArg(args, 4), this.getBoolArg(args, 5));
                    break;
                }
                case 19:
                    // Args are tile x, tile y and script. An empty or missing script removes the
                    // trigger.
                    this.setTrigger(this.getIntArg(args, 1), this.getIntArg(args, 2), getArg(args, 3));
                    break;
                case 20:
                    // Changes only the first actor with that name, while opcode 22 changes every
                    // actor with that name.
                    findActor(getArg(args, 1)).kind = (byte) this.getIntArg(args, 2);
                    break;
                case 21:
                    BattleScreen.encounterSlot = this.getIntArg(args, 1);
                    break;
                case 22:
                    setActorKind(getArg(args, 1), this.getIntArg(args, 2));
                    break;
                case 23: {
                    int petId = this.getIntArg(args, 1);
                    int ferity = this.getIntArg(args, 2);
                    int level = this.getIntArg(args, 3);
                    int gender = this.getIntArg(args, 4);
                    this.getIntArg(args, 5);
                    // Arg 1 is also the index into EnemyData.names. The name goes to the entry at
                    // getCount()-1 after the add.
                    PetGameCanvas.petList.add(new Pet(petId, ferity, level, 0, gender), false);
                    PetGameCanvas.petList.get(PetGameCanvas.petList.getCount() - 1).setName(EnemyData.names[this.getIntArg(args, 1)]);
                    break;
                }
                case 24: {
                    String[] actorNames = new String[10];
                    String[] directions = new String[10];

                    // Pairs of name and direction, up to 10; the first missing name stops the
                    // loop.
                    for (int i = 0; i < 10; ++i) {
                        actorNames[i] = getArg(args, (i << 1) + 1);
                        directions[i] = getArg(args, (i << 1) + 2);
                        if (actorNames[i] == null) {
                            break;
                        }

                        findActor(actorNames[i]).turnTo(parseDirection(directions[i].toLowerCase()));
                    }
                    break;
                }
                case 25:
                    break;
                case 26:
                    BattleScreen.minLevel = this.getIntArg(args, 1);
                    BattleScreen.maxLevel = this.getIntArg(args, 2);
                    break;
                case 27: {
                    int count = 0;
                    boolean more = true;

                    while (more) {
                        // Counts args until one is missing or empty. Example: "x27(Yes,No)" makes
                        // a two-item menu.
                        if (getArg(args, count + 1) != null && !getArg(args, count + 1).equals("")) {
                            ++count;
                            continue;
                        }

                        more = false;
                    }

                    this.game.menuItems = new String[count];

                    for (int i = 0; i < count; ++i) {
                        this.game.menuItems[i] = getArg(args, i + 1);
                    }

                    this.game.openChoiceList();
                    break;
                }
                case 28:
                    break;
                case 29: {
                    int itemId = this.getIntArg(args, 1);
                    int amount = this.getIntArg(args, 2);
                    boolean notify = this.getBoolArg(args, 3);
                    // Ids of 0 or below are skipped here, and giveItem rejects ids past its own
                    // bound.
                    if (itemId > 0) {
                        this.giveItem(itemId, amount, notify);
                    }
                    break;
                }
                case 30:
                    break;
                case 31:
                    this.addMoney(this.getIntArg(args, 1), this.getBoolArg(args, 2));
                    break;
                case 32:
                    this.game.menu.openTabMenu();
                    break;
                case 33: {
                    String music;
                    // Asking for the track already recorded does nothing.
                    if ((music = getArg(args, 1)).equals(PetGameCanvas.bgmFile)) {
                        break;
                    }

                    // The name is recorded before the volume check, so with volume 0 the track is
                    // noted but not played.
                    PetGameCanvas.bgmFile = music;
                    if (PetGameCanvas.volumeLevel <= 0) {
                        break;
                    }

                    PetGameCanvas.playMusic(1, PetGameCanvas.volumeSteps[PetGameCanvas.volumeLevel]);
                    break;
                }
                case 34: {
                    int duration = this.getIntArg(args, 1);
                    // A missing argument gives -1, so both missing and non-positive durations
                    // become 1000.
                    if (duration <= 0) {
                        duration = 1000;
                    }

                    this.showDialog("", duration, false, false);
                    break;
                }
                case 35:
                case 36:
                    break;
                case 37:
                    // True sets the player's kind to 4 and false sets it to 0.
                    if (this.getBoolArg(args, 1)) {
                        PetGameCanvas.player.kind = 4;
                    } else {
                        PetGameCanvas.player.kind = 0;
                    }
                    break;
                case 38:
                    this.game.mapView.shakeTimer = this.getIntArg(args, 1);
                    this.game.shaking = true;
                    break;
                case 39:
                    PetGameCanvas.gameCleared = true;
                    PetGameCanvas.screenId = 19;
                    PetGameCanvas.saveGameCleared();
                    break;
                case 40: {
                    String text = getArg(args, 1);
                    if (text == null) {
                        break;
                    }

                    PetGameCanvas.questText = text;
                    break;
                }
                case 41: {
                    PetGameCanvas.effectList.addElement(new ValueHolder(this.getIntArg(args, 1), getArg(args, 2), getArg(args, 3)));
                    break;
                }
                case 42:
                    PetGameCanvas.inputLocked = this.getBoolArg(args, 1);
                    break;
                case 43:
                    this.game.unloadLevel(this.getIntArg(args, 1));
                    break;
                case 44:
                    break;
                case 45:
                    this.swapLeader(this.getIntArg(args, 1));
                    break;
                case 46:
                    this.panCamera(this.getIntArg(args, 1), this.getIntArg(args, 2), this.getIntArg(args, 3));
                    break;
                case 47:
                    // Sets the first two columns of rows 0 to 5 of skillMatrix to 999.
                    for (int i = 0; i < 6; ++i) {
                        PetGameCanvas.skillMatrix[i][0] = 999;
                        PetGameCanvas.skillMatrix[i][1] = 999;
                    }
                    break;
                case 48:
                    GameUtil.randomRange(this.getIntArg(args, 1), this.getIntArg(args, 2));
                    break;
                case 49:
                    this.game.mapView.setTile(this.getIntArg(args, 1), this.getIntArg(args, 2), this.getBoolArg(args, 3));
                    break;
                case 50:
                case 51:
                case 52:
                    break;
                case 53:
                    if (PetGameCanvas.audioPlayer != null) {
                        PetGameCanvas.audioPlayer.stop();
                        PetGameCanvas.audioPlayer = null;
                    }
                    break;
                case 54:
                    this.game.loadMenuAssets();
                    break;
                case 55:
                    this.game.blinkTimer = this.getIntArg(args, 1);
                    this.game.blinkColor = this.getIntArg(args, 2);
                    this.game.blink = true;
                    break;
                case 56:
                    PetGameCanvas.controlsReversed = this.getBoolArg(args, 1);
                    break;
                case 57:
                    for (int i = 0; i < PetGameCanvas.partyActors.size(); ++i) {
                        // Cuts column 0 by a tenth, rounded down, for one row per party member.
                        // Example: 95 becomes 95 - 9 = 86.
                        PetGameCanvas.skillMatrix[i][0] -= PetGameCanvas.skillMatrix[i][0] / 10;
                    }
                    break;
                case 58:
                    this.panCameraTo(this.getIntArg(args, 1), this.getIntArg(args, 2), this.getIntArg(args, 3));
                    break;
                case 59:
                    break;
                case 60:
                    PetGameCanvas.removeEffect(this.getIntArg(args, 1));
                    break;
                case 61:
                    findActor(getArg(args, 1)).taskMarker = this.getIntArg(args, 2);
                    break;
                case 62: {
                    boolean visible = this.getBoolArg(args, 1);

                    // Skips the first partyActors.size() entries of entities as party slots. Every
                    // later entity gets kind 4 and becomes active or inactive.
                    for (int i = PetGameCanvas.partyActors.size(); i < PetGameCanvas.entities.size(); ++i) {
                        Actor entity;
                        (entity = (Actor) PetGameCanvas.entities.elementAt(i)).kind = 4;
                        entity.active = visible;
                    }
                    break;
                }
                case 63:
                case 64:
                    break;
                case 65: {
                    int count = 0;
                    boolean more = true;

                    while (more) {
                        // Stops at the first negative or missing argument, which gives -1. A
                        // non-numeric, non-variable argument parses to 0 and still counts.
                        if (this.getIntArg(args, count + 1) >= 0) {
                            ++count;
                            continue;
                        }

                        more = false;
                    }

                    BattleScreen.petIds = new int[count];

                    for (int i = 0; i < count; ++i) {
                        BattleScreen.petIds[i] = this.getIntArg(args, i + 1);
                    }
                    break;
                }
                case 66:
                    BattleScreen.mapId = this.getIntArg(args, 1);
                    BattleScreen.mapSub = this.getIntArg(args, 2);
                    break;
                case 67:
                    setActorScript(getArg(args, 1), getArg(args, 2));
                    break;
                case 68:
                    setActorsVisible(this.getBoolArg(args, 1));
                    break;
                case 69: {
                    // miniMoney falls in 1000..30000, miniItem in 43..58, miniArm in 0..42 and
                    // miniBoss in 1..4. All four names must be in the variable table.
                    setVar("miniMoney", Math.abs(GameUtil.random.nextInt()) % 29001 + 1000);
                    setVar("miniItem", Math.abs(GameUtil.random.nextInt()) % 16 + 43);
                    int item;

                    // Redraws until the item's column 12 in itemMatrix is at most 3. At least one
                    // of items 0..42 must meet that, or this loop does not end.
                    do {
                        item = Math.abs(GameUtil.random.nextInt()) % 43;
                    } while (PetGameCanvas.itemMatrix[item][12] > 3);

                    setVar("miniArm", item);
                    setVar("miniBoss", Math.abs(GameUtil.random.nextInt()) % 4 + 1);
                    break;
                }
                case 70:
                    break;
                case 71:
                    resetTimer();
                    break;
                case 72: {
                    this.game.waitActorName = PetGameCanvas.player.name;
                    // move the player backwards, opposite to the facing direction
                    int directionIndex = 0;
                    // The directions pair as parseDirection assigns them: 0 and 1 are up and down,
                    // 2 and 3 are left and right. Any other facing moves with 0.
                    switch (PetGameCanvas.player.direction) {
                        case 0:
                            directionIndex = 1;
                            break;
                        case 1:
                            directionIndex = 0;
                            break;
                        case 2:
                            directionIndex = 3;
                            break;
                        case 3:
                            directionIndex = 2;
                    }

                    this.startMove(PetGameCanvas.player, directionIndex, this.getIntArg(args, 1), this.getIntArg(args, 2), this.getBoolArg(args, 3), false);
                    break;
                }
                default:
                    break;
            }

        }
    }

    /**
     * u or 0 gives 0, d or 3 gives 1, l or 2 gives 2, and r or 1 gives 3, so the digits 1 and 3
     * swap. Digits 4 to 8 map to themselves, and anything else gives 1. Callers lower-case the
     * letters first.
     */
    private static int parseDirection(String dirStr) {
        int direction = 1;
        if (dirStr.compareTo("u") != 0 && dirStr.compareTo("0") != 0) {
            if (dirStr.compareTo("r") != 0 && dirStr.compareTo("1") != 0) {
                if (dirStr.compareTo("l") != 0 && dirStr.compareTo("2") != 0) {
                    if (dirStr.compareTo("d") != 0 && dirStr.compareTo("3") != 0) {
                        if (dirStr.compareTo("4") == 0) {
                            direction = 4;
                        } else if (dirStr.compareTo("5") == 0) {
                            direction = 5;
                        } else if (dirStr.compareTo("6") == 0) {
                            direction = 6;
                        } else if (dirStr.compareTo("7") == 0) {
                            direction = 7;
                        } else if (dirStr.compareTo("8") == 0) {
                            direction = 8;
                        }
                    } else {
                        direction = 1;
                    }
                } else {
                    direction = 2;
                }
            } else {
                direction = 3;
            }
        } else {
            direction = 0;
        }

        return direction;
    }

    // "]" compares with >= and "[" with <=
    private static boolean evalComparison(String expression) {
        // The first operator character present, in this order, decides the operator. '<' or '>'
        // followed by '=' becomes <= or >=, '!' consumes two characters as in "!=", and equality
        // is a single '='.
        String[] operators = new String[]{"<", ">", "!", "=", "]", "["};
        int opType = 0;
        int operatorIndex = 0;
        int opLength = 1;
        int i = 0;
        while (i < operators.length) {
            if ((operatorIndex = expression.indexOf(operators[i])) < 0) {
                ++i;
                continue;
            }

            // The character after '<' or '>' is read unchecked, so an operator at the very end of
            // the string throws.
            if (i == 0 && expression.charAt(operatorIndex + 1) == '=') {
                opType = 5;
                opLength = 2;
            } else if (i == 1 && expression.charAt(operatorIndex + 1) == '=') {
                opType = 4;
                opLength = 2;
            } else {
                if (i == 2) {
                    opLength = 2;
                }

                opType = i;
            }
            break;
        }

        // After a full miss, operatorIndex holds -1 from the last indexOf, and the comparison is
        // false.
        if (operatorIndex < 0) {
            return false;
        }

        // Operands are not trimmed, so "a < 3" misses the variable "a " and fails to parse " 3".
        // Example: "gold>=100" with gold 150 takes left 150 and right 100 (variable lookup gives
        // 0, then the literal parses), which is true.
        String operand = expression.substring(0, operatorIndex);
        int leftValue = getVarValue(operand);
        operand = expression.substring(operatorIndex + opLength, expression.length());
        int rightValue = getVarValue(operand);
        if (getVarValue(operand) == 0) {
            rightValue = parseIntOrZero(expression.substring(operatorIndex + opLength, expression.length()));
        }

        switch (opType) {
            case 0:
                return leftValue < rightValue;
            case 1:
                return leftValue > rightValue;
            case 2:
                return leftValue != rightValue;
            case 3:
                return leftValue == rightValue;
            case 4:
                return leftValue >= rightValue;
            case 5:
                return leftValue <= rightValue;
            default:
                return true;
        }
    }

    /**
     * At most one && or || is recognised, and it must sit after index 0. Both sides are trimmed,
     * and each side goes to evalComparison.
     */
    private boolean evalCondition(String condition) {
        int andIndex = condition.indexOf("&&");
        int orIndex = condition.indexOf("||");
        String leftExpr = "";
        String rightExpr = "";
        if (andIndex > 0) {
            leftExpr = condition.substring(0, andIndex).trim();
            rightExpr = condition.substring(andIndex + 2, condition.length()).trim();
        }

        if (orIndex > 0) {
            leftExpr = condition.substring(0, orIndex).trim();
            rightExpr = condition.substring(orIndex + 2, condition.length()).trim();
        }

        if (andIndex > 0) {
            return evalComparison(leftExpr) && evalComparison(rightExpr);
        } else if (orIndex > 0) {
            return evalComparison(leftExpr) || evalComparison(rightExpr);
        } else {
            return evalComparison(condition);
        }
    }

    /**
     * Case-insensitive, first match wins, -1 when absent. Null names left by a failed table load
     * are caught and reported instead of stopping the search.
     */
    private static int findVarIndex(String name) {
        for (int i = 0; i < varCount; ++i) {
            try {
                if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                    return i;
                }
            } catch (Exception e) {
                System.out.println("vName");
            }
        }

        return -1;
    }

    /**
     * Returns 0 for an unknown name, so callers cannot tell a missing variable from one holding 0.
     */
    private static int getVarValue(String name) {
        for (int i = 0; i < varCount; ++i) {
            if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return varValues[i];
            }
        }

        return 0;
    }

    /**
     * Returns the 1-based field, trimmed, with one character stripped from each end when it starts
     * with '"'. Example: getArg("a, \"hi\", 3", 2) gives hi. Blank args, index 0 or less, and
     * indices past the end all give null.
     */
    private static String getArg(String args, int index) {
        try {
            if ((args = args.trim()).length() <= 0) {
                return null;
            } else {
                // The trailing comma ends the last field, so splitField returns null one field
                // past it instead of wrapping around.
                args = splitField(args + ",", index, ",");
                // Splitting happens before quotes are stripped, so a quoted argument cannot
                // contain a comma.
                if (args.charAt(0) == '"') {
                    args = args.substring(1, args.length() - 1);
                }

                return args;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only "true" in any letter case is true; missing args give false.
     */
    private boolean getBoolArg(String args, int index) {
        try {
            String value = getArg(args, index);
            return value.toLowerCase().compareTo("true") == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A variable name gives that variable's value, a literal is parsed with non-numbers becoming
     * 0, and a missing arg gives -1 through the caught NullPointerException.
     */
    private int getIntArg(String args, int index) {
        try {
            String value;
            return findVarIndex(value = getArg(args, index).trim()) >= 0 ? getVarValue(value) : parseIntOrZero(getArg(args, index));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The name must exist in the table; otherwise index -1 throws.
     */
    static void setVar(String name, int value) {
        varValues[findVarIndex(name)] = value;
    }

    static void setState(int newState) {
        state = newState;
    }

    /**
     * Returns the pos-th field, 1-based and trimmed, or null when pos is 0 or less or the field
     * would start at or after the end. Example: ("a,b,", 2, ",") gives b, and pos 3 gives null
     * because the start reaches the length 4.
     */
    private static String splitField(String text, int pos, String delimiter) {
        if (pos <= 0) {
            return null;
        } else {
            int start = 0;
            int end = 0;

            // Each pass starts just past the previous delimiter, so consecutive delimiters yield
            // empty fields.
            for (int i = 0; i < pos; ++i) {
                if (i == 0) {
                    start = end;
                } else {
                    start = end + delimiter.length();
                }

                if (start >= text.length()) {
                    return null;
                }

                end = text.indexOf(delimiter, start);
            }

            // With no further delimiter, the field runs to the end of the text.
            return end == -1 ? text.substring(start).trim() : text.substring(start, end).trim();
        }
    }

    /**
     * Integer.valueOf does not trim, so " 3" gives 0, as do null and any other non-number.
     */
    private static int parseIntOrZero(String text) {
        try {
            return Integer.valueOf(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sets up screen 2 with its loading sprite at fixed start values and a randomly chosen tip
     * wrapped to 230 wide. It unlocks input and stores the scene name as both chat text and
     * chapter.
     */
    private void enterScene(String sceneName) {
        PetGameCanvas.loadingDirection = 0;
        PetGameCanvas.loadingSpriteY = 300;
        PetGameCanvas.loadingTick = 0;
        PetGameCanvas.loadingSpriteX = -120;
        PetGameCanvas.screenId = 2;
        PetGameCanvas.tipIndex = GameUtil.randomInt(PetGameCanvas.petTipList.length);
        PetGameCanvas.loadingLines = GameUtil.wrapWords(PetGameCanvas.petTipList[PetGameCanvas.tipIndex], 230, PetGameCanvas.smallFont);
        this.game.refresh();
        PetGameCanvas.inputLocked = false;
        this.game.chatText = sceneName;
        this.game.chapter = sceneName;
        PetGameCanvas.frameTick = 0;
    }

    /**
     * After a save is loaded, stacks the party and every player trail entry on the player. Then,
     * in all cases, it releases assets, shows screen 10 and autosaves to slot 0 when allowed.
     */
    private void restoreState() {
        int i;
        // Clearing the flag here ends the save-load behaviour of opcode 9 and createActor.
        if (this.loadingSave) {
            this.loadingSave = false;
            this.game.centerCamera();

            for (i = 1; i < PetGameCanvas.partyActors.size(); ++i) {
                Actor member;
                (member = (Actor) PetGameCanvas.partyActors.elementAt(i)).x = PetGameCanvas.player.x;
                member.y = PetGameCanvas.player.y;
                member.direction = PetGameCanvas.player.direction;
            }

            for (i = 0; i < this.game.playerTrail.length; ++i) {
                this.game.playerTrail[i][0] = PetGameCanvas.player.x;
                this.game.playerTrail[i][1] = PetGameCanvas.player.y;
                this.game.playerTrail[i][2] = PetGameCanvas.player.direction;
            }
        }

        this.game.releaseAssets();
        PetGameCanvas.frameTick = 0;
        PetGameCanvas.screenId = 10;
        if (PetGameCanvas.autoSaveAllowed) {
            this.game.saveGame(0);
        }

    }

    /**
     * Puts every party member on one tile with one facing. The trail is filled afterwards from
     * player, so it holds the new position only when player is one of partyActors.
     */
    private void setPartyPosition(String direction, int x, int y) {
        for (int i = 0; i < PetGameCanvas.partyActors.size(); ++i) {
            Actor member;
            (member = (Actor) PetGameCanvas.partyActors.elementAt(i)).x = x;
            member.y = y;
            member.direction = (byte) parseDirection(direction);
        }

        for (int i = 0; i < this.game.playerTrail.length; ++i) {
            this.game.playerTrail[i][0] = PetGameCanvas.player.x;
            this.game.playerTrail[i][1] = PetGameCanvas.player.y;
            this.game.playerTrail[i][2] = PetGameCanvas.player.direction;
        }

        this.game.releaseAssets();
        this.game.mapView.needsRedraw = true;
    }

    /**
     * A null script is treated as empty. An empty script deletes the trigger on that tile, a
     * non-empty one replaces or adds it, and a deletion with no existing trigger changes nothing.
     */
    private void setTrigger(int x, int y, String script) {
        boolean found = false;
        if (script == null) {
            script = "";
        }

        for (int i = 0; i < this.triggers.size(); ++i) {
            MapTrigger trigger;
            if ((trigger = (MapTrigger) this.triggers.elementAt(i)).tileX == x && trigger.tileY == y) {
                found = true;
                if (script.length() == 0) {
                    this.triggers.removeElementAt(i);
                } else {
                    trigger.script = script;
                }
                break;
            }
        }

        if (!found && script.length() > 0) {
            this.triggers.addElement(new MapTrigger(x, y, script));
        }

    }

    /**
     * Resets text progress on every call. Portrait work is done only when the speaker differs from
     * the last one, so consecutive lines by one speaker keep their portrait.
     */
    final void showTalk(String speakerName, String text, int portraitIndex, boolean paused) {
        this.game.linesShown = 0;
        this.game.dialogIndex = 0;
        this.game.charIndex = 0;
        this.game.needScroll = false;
        if (!speakerName.equals(this.game.speakerName)) {
            this.game.speakerName = speakerName;
            PetGameCanvas.dialogSlideFrame = 0;
            if (PetGameCanvas.portraitSprite != null) {
                PetGameCanvas.portraitSprite.images = null;
                PetGameCanvas.portraitSprite = null;
            }

            // Portraits 3, 11 and 12 are drawn on the left, all others on the right.
            if (portraitIndex != 3 && portraitIndex != 11 && portraitIndex != 12) {
                PetGameCanvas.portraitOnLeft = false;
            } else {
                PetGameCanvas.portraitOnLeft = true;
            }

            // Index 0 or below means no portrait; the old one has already been dropped above.
            if (portraitIndex > 0) {
                String[] names = new String[]{UnitTable.portraitNames[portraitIndex]};
                PetGameCanvas.portraitSprite = ActionSprite.loadImages("/action/" + UnitTable.portraitNames[portraitIndex] + ".act", names, null);
            }
        }

        // Text is wrapped to 140 for talk, against 180 in showDialog.
        PetGameCanvas.talkLines = PetGameCanvas.wrapText(text, 140);
        findActiveActor(speakerName);
        if (PetGameCanvas.frameTile == null) {
            PetGameCanvas.frameTile = PetGameCanvas.loadImage("duihuakuang", 3, null);
        }

        // Paused talk uses screen 9 and other talk screen 7. Either way the script waits in state
        // 4.
        if (paused) {
            PetGameCanvas.screenId = 9;
        } else {
            PetGameCanvas.screenId = 7;
        }

        setState(4);
    }

    /**
     * Remembers the current screen in previousScreen, then shows a framed popup of wrapped text
     * for the given duration on screen 8 and pauses the script in state 4.
     */
    final void showDialog(String text, int duration, boolean clearBackground, boolean textHidden) {
        if (PetGameCanvas.frameTile == null) {
            PetGameCanvas.frameTile = PetGameCanvas.loadImage("duihuakuang", 3, null);
        }

        PetGameCanvas.previousScreen = PetGameCanvas.screenId;
        this.game.popupTime = duration;
        this.game.popupElapsed = 0;
        this.game.clearBackground = clearBackground;
        PetGameCanvas.textLines = PetGameCanvas.wrapText(text, 180);
        // The initial y is (320 - lines*17)/2, for example 134 for three lines, before centerY and
        // centerX are called.
        this.game.popup = new ListMenu(PetGameCanvas.textLines, 8, (320 - PetGameCanvas.textLines.length * 17) / 2, PetGameCanvas.textLines.length, 1, PetGameCanvas.areaWidth - 50);
        this.game.popup.framed = true;
        this.game.popup.textHidden = textHidden;
        this.game.popup.tag = 40;
        this.game.popup.selectionVisible = false;
        this.game.popup.plain = true;
        this.game.popup.activate();
        this.game.popup.centerY();
        this.game.popup.centerX();
        PetGameCanvas.screenId = 8;
        setState(4);
    }

    /**
     * The move lasts distance times tileWidth divided by speed. Example: 3 tiles of 16 at speed 4
     * gives 12. A speed of 0 throws ArithmeticException.
     */
    private void startMove(Actor actor, int direction, int speed, int distance, boolean reverse, boolean followCamera) {
        actor.heading = (byte) direction;
        actor.elapsed = 0;
        actor.duration = distance * this.game.mapView.tileWidth / speed;
        actor.speed = speed;
        actor.active = true;
        actor.reverse = reverse;
        // With follow on, directions 0/4 pan up, 1/5 down, 2/6 left and 3/7 right by the same
        // distance. Direction 8 leaves the previous pan values.
        Actor.pendingSkip = followCamera;
        if (followCamera) {
            switch (direction) {
                case 0:
                case 4:
                    this.game.panX = 0;
                    this.game.panY = -(distance * this.game.mapView.tileWidth);
                    break;
                case 1:
                case 5:
                    this.game.panX = 0;
                    this.game.panY = distance * this.game.mapView.tileWidth;
                    break;
                case 2:
                case 6:
                    this.game.panX = -(distance * this.game.mapView.tileWidth);
                    this.game.panY = 0;
                    break;
                case 3:
                case 7:
                    this.game.panX = distance * this.game.mapView.tileWidth;
                    this.game.panY = 0;
            }

            this.game.panStep = speed;
            PetGameCanvas.screenId = 11;
        }

        setState(4);
    }

    /**
     * Mirrors the total into the money variable so that script conditions can test it; money must
     * be in the table.
     */
    final void addMoney(int amount, boolean notify) {
        this.game.money += amount;
        setVar("money", this.game.money);
        if (notify) {
            this.showDialog("得到：" + String.valueOf(amount) + "元", 1000, false, false);
        }

    }

    /**
     * Unlike opcode 20, changes every entity with that name.
     */
    private static void setActorKind(String name, int kind) {
        for (int i = 0; i < PetGameCanvas.entities.size(); ++i) {
            Actor entity;
            if ((entity = (Actor) PetGameCanvas.entities.elementAt(i)).name.equals(name)) {
                entity.kind = (byte) kind;
            }
        }

    }

    /**
     * Sets state 4 while building the actor and 3 at the end, so creating an actor lets a paused
     * script run again.
     */
    final Actor createActor(String name, int type, int dirCode, int x, int y) {
        setState(4);
        Actor actor = new Actor(type);
        // Codes 0 to 3 are facings. Higher codes are actions, and direction is set to -1.
        if (dirCode < 4) {
            actor.turnTo(dirCode);
        } else {
            actor.setAction(dirCode);
            actor.direction = -1;
        }

        actor.name = name;
        actor.x = x;
        actor.y = y;
        // Kinds 1 and 6 store the spawn point in homeX and homeY; kind 0 joins the party below.
        actor.kind = Actor.kindTable[type];
        if (actor.kind == 1 || actor.kind == 6) {
            actor.homeX = actor.x;
            actor.homeY = actor.y;
        }

        // When loading a save, an actor that overlaps the player tries one tile down, then one up,
        // then that row one tile right, then one tile left. The last try is not checked.
        if (this.loadingSave && actor.overlapsRect(PetGameCanvas.player.x, PetGameCanvas.player.y, PetGameCanvas.player.width, PetGameCanvas.player.height)) {
            actor.y += this.game.mapView.tileHeight;
            if (!this.game.canMoveTo(actor)) {
                actor.y -= this.game.mapView.tileHeight << 1;
            }
            if (!this.game.canMoveTo(actor)) {
                actor.x += this.game.mapView.tileWidth;
            }
            if (!this.game.canMoveTo(actor)) {
                actor.x -= this.game.mapView.tileWidth << 1;
            }
        }

        PetGameCanvas.entities.addElement(actor);
        if (actor.kind == 0) {
            PetGameCanvas.partyActors.addElement(actor);
        }

        setState(3);
        return actor;
    }

    /**
     * Every entity with the name gets the script. A null script leaves them unchanged.
     */
    private static void setActorScript(String name, String script) {
        for (int i = 0; i < PetGameCanvas.entities.size(); ++i) {
            Actor entity = (Actor) PetGameCanvas.entities.elementAt(i);
            if (script != null && entity.name.equals(name)) {
                ((Actor) PetGameCanvas.entities.elementAt(i)).script = script;
            }
        }

    }

    /**
     * Removes the first entity with the name; its image is dropped only when no remaining entity
     * uses its spriteId.
     */
    private void removeActor(String name) {
        this.game.isBlocked = false;

        for (int i = 0; i < PetGameCanvas.entities.size(); ++i) {
            Actor removed;
            if ((removed = (Actor) PetGameCanvas.entities.elementAt(i)).name.equals(name)) {
                PetGameCanvas.entities.removeElementAt(i);

                // keep the shared sprite while another actor of the same type remains
                for (int j = 0; j < PetGameCanvas.entities.size(); ++j) {
                    Actor entity = (Actor) PetGameCanvas.entities.elementAt(j);
                    if (removed.spriteId == entity.spriteId) {
                        return;
                    }
                }

                PetGameCanvas.imageCache.remove(Actor.spriteNames[removed.spriteId]);
                removed.release();
            }
        }

    }

    /**
     * Only ids from 0 up to PetGameCanvas.petLevels.length, exclusive, are added. The notice shows
     * the item name and the amount for duration 1000.
     */
    private void giveItem(int itemId, int amount, boolean notify) {
        if (itemId >= 0 && itemId < PetGameCanvas.petLevels.length) {
            PetGameCanvas.itemBag.addItem(itemId, amount);
            if (notify) {
                this.showDialog("得到：" + PetGameCanvas.itemNames[itemId] + "X" + amount, 1000, false, false);
            }
        }

    }

    /**
     * Takes x and y as pan offsets as given, unlike panCameraTo.
     */
    private void panCamera(int x, int y, int speed) {
        this.game.panX = x;
        this.game.panY = y;
        this.game.panStep = speed;
        PetGameCanvas.screenId = 11;
        setState(4);
    }

    /**
     * Converts a target into offsets: panX = x - 120 + cameraX. Example: x 200 with cameraX 0
     * gives 80.
     */
    private void panCameraTo(int x, int y, int speed) {
        this.game.panX = x - 120 + PetGameCanvas.cameraX;
        this.game.panY = y - 160 + PetGameCanvas.cameraY;
        this.game.panStep = speed;
        PetGameCanvas.screenId = 11;
        setState(4);
    }

    /**
     * Exact, case-sensitive match on name; returns the first match, or null for a null name or no
     * match.
     */
    static Actor findActor(String name) {
        if (name == null) {
            return null;
        } else {
            for (int i = 0; i < PetGameCanvas.entities.size(); ++i) {
                if (((Actor) PetGameCanvas.entities.elementAt(i)).name.equals(name)) {
                    return (Actor) PetGameCanvas.entities.elementAt(i);
                }
            }

            return null;
        }
    }

    // the map actor at this index of the entity list
    static Actor npcAt(int index) {
        return (Actor) PetGameCanvas.entities.elementAt(index);
    }

    /**
     * Stops at the first name match and returns null when that actor's spriteId is above 5,
     * without searching further.
     */
    private static Actor findActiveActor(String name) {
        if (name != null) {
            for (int i = 0; i < PetGameCanvas.entities.size(); ++i) {
                if (((Actor) PetGameCanvas.entities.elementAt(i)).name.equals(name)) {
                    if (((Actor) PetGameCanvas.entities.elementAt(i)).spriteId > 5) {
                        return null;
                    }

                    return (Actor) PetGameCanvas.entities.elementAt(i);
                }
            }
        }

        return null;
    }

    /**
     * Index 0 is left unchanged; the other party members get kind 0 when visible and 4 when not.
     */
    private static void setActorsVisible(boolean visible) {
        for (int i = 1; i < PetGameCanvas.partyActors.size(); ++i) {
            ((Actor) PetGameCanvas.partyActors.elementAt(i)).kind = visible ? (byte) 0 : (byte) 4;
        }
    }

    /**
     * Swaps the member whose spriteId equals leaderType into slot 0, then rebuilds the party from
     * entities by spriteId. Example: ids [2,5,7] with leaderType 7 become [7,5,2]. With no match,
     * the order stays the same.
     */
    private void swapLeader(int leaderType) {
        int size = PetGameCanvas.partyActors.size();
        int[] order = new int[size];
        int oldLeaderType = 0;

        int i;
        Actor member;
        for (i = 0; i < size; ++i) {
            member = (Actor) PetGameCanvas.partyActors.elementAt(i);
            if (i == 0) {
                oldLeaderType = member.spriteId;
                order[0] = oldLeaderType;
            } else if (member.spriteId == leaderType) {
                order[0] = member.spriteId;
                order[i] = oldLeaderType;
            } else {
                order[i] = member.spriteId;
            }
        }

        PetGameCanvas.partyActors.removeAllElements();

        // Every entity sharing a listed spriteId is added, so the party can gain members when
        // spriteIds repeat.
        for (i = 0; i < size; ++i) {
            for (int j = 0; j < PetGameCanvas.entities.size(); ++j) {
                member = (Actor) PetGameCanvas.entities.elementAt(j);
                if (order[i] == member.spriteId) {
                    PetGameCanvas.partyActors.addElement(member);
                }
            }
        }

        this.game.partyTypes = null;
        this.game.partyTypes = new int[PetGameCanvas.partyActors.size()];
        this.game.partyNames = null;
        this.game.partyNames = new String[PetGameCanvas.partyActors.size()];

        for (i = 0; i < PetGameCanvas.partyActors.size(); ++i) {
            Actor entity = (Actor) PetGameCanvas.partyActors.elementAt(i);
            this.game.partyTypes[i] = entity.spriteId;
            this.game.partyNames[i] = entity.name;
        }

        // The first member after the reorder becomes the player, and partyTypes and partyNames are
        // rebuilt to match.
        PetGameCanvas.player = (Actor) PetGameCanvas.partyActors.elementAt(0);
    }

    /**
     * Acts only while storyUnlocked is false: it clears pendingAction and moves the canvas to
     * state 0.
     */
    private static void resetTimer() {
        if (!PetGameCanvas.storyUnlocked) {
            PetGameCanvas.pendingAction = 0;
            PetGameCanvas.instance.setNextState(0);
        }

    }

}
