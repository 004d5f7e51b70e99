package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ScriptRunner {
    static int state;
    Vector overlays;
    static Vector lines;
    static String scriptName;
    int pc;
    int skipIndex;
    static String[] varNames;
    static int varCount;
    static int[] varValues;
    boolean needsReset;
    MainCanvas game;

    public ScriptRunner(MainCanvas game) {
        this.overlays = new Vector();
        new String("");
        this.game = game;
        this.loadTable();
    }

    private void loadTable() {
        DataInputStream stream = null;
        int count;

        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/script.tbd"));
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

    final boolean loadScript(String scriptText) {
        setState(4);
        this.skipIndex = 0;
        this.pc = 0;
        if (scriptText == null) {
            return false;
        } else if (scriptText.trim().length() <= 0) {
            return false;
        } else {
            scriptName = scriptText;
            InputStream is = this.getClass().getResourceAsStream("/script/" + scriptText);
            byte[] data = GameUtil.readAll(is);
            byte[] script = Decompressor.decompress(data);
            if (script == null) {
                return false;
            } else {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(script);
                DataInputStream dataStream = new DataInputStream(byteStream);
                lines.removeAllElements();

                try {
                    while (true) {
                        String scriptLine;
                        lines.addElement(scriptLine = dataStream.readUTF());
                        System.out.println(scriptLine);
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

                setState(3);
                return true;
            }
        }
    }

    final void runNext() {
        if (state == 3) {
            if (this.pc < lines.size()) {
                this.executeLine((String) lines.elementAt(this.pc));
                ++this.pc;
            } else {
                setState(5);
                lines.removeAllElements();
                this.skipIndex = 0;
                GameUtil.collectGarbage();
            }
        }

    }

    // script lines have the form xN(args); returns N, or -1 for other lines
    private static int parseOpcode(String line) {
        return line.startsWith("x") ? Integer.parseInt(line.substring(1, line.indexOf(40))) : -1;
    }

    private static String extractArgs(String line) {
        return line.substring(line.indexOf(40) + 1, line.lastIndexOf(41));
    }

    private void executeLine(String line) {
        if (line.charAt(line.length() - 1) != ':') {
            int opcode = parseOpcode(line);
            String args = extractArgs(line);
            switch (opcode) {
                case 0: {
                    int label = this.getIntArg(args, 2);
                    if (!this.evalCondition(getArg(args, 1))) {
                        // skip forward to the matching x1 label line
                        for (int i = this.pc; i < lines.size(); ++i) {
                            String next = (String) lines.elementAt(i);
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
                    String[] operators = new String[]{"+", "-", "*", "/", "%"};
                    String param = splitField(args, 1, "=");
                    int target = findVarIndex(param);
                    int varPos = args.indexOf(61);
                    int pos1 = 0;
                    int opType = -1;

                    for (int i = 0; i < operators.length; ++i) {
                        if ((pos1 = args.indexOf(operators[i])) >= 0) {
                            opType = i;
                            break;
                        }
                    }

                    if (opType >= 0) {
                        String left = args.substring(varPos + 1, pos1).trim();
                        String right = args.substring(pos1 + 1, args.length()).trim();
                        int leftValue;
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
                        String val = args.substring(varPos + 1, args.length()).trim();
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

                    for (int i = 0; i < 11; ++i) {
                        actorNames[i] = getArg(args, i * 5 + 1);
                        directions[i] = getArg(args, i * 5 + 2);
                        speeds[i] = this.getIntArg(args, i * 5 + 3);
                        distances[i] = this.getIntArg(args, i * 5 + 4);
                        reverses[i] = this.getBoolArg(args, i * 5 + 5);
                        if (actorNames[i] == null) {
                            this.game.hintText = actorNames[i - 1];
                            break;
                        }

                        this.startMove(findActor(actorNames[i]), parseDirection(directions[i].toLowerCase()), speeds[i], distances[i], reverses[i], false);
                    }
                    break;
                }
                case 5:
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
                    this.game.enterMap(getArg(args, 1));
                    break;
                case 9:
                    this.setPartyPosition(getArg(args, 1).toLowerCase(), this.getIntArg(args, 2), this.getIntArg(args, 3));
                    break;
                case 10:
                    MainCanvas.player.turnTo(parseDirection(getArg(args, 1).toLowerCase()));
                    for (int i = 1; i < MainCanvas.alertVector.size(); ++i) {
                        Actor entity = (Actor) MainCanvas.alertVector.elementAt(i);
                        entity.direction = MainCanvas.player.direction;
                    }
                    break;
                case 11: {
                    String actorName = getArg(args, 1);
                    int index = this.getIntArg(args, 2);
                    int direction = parseDirection(getArg(args, 3).toLowerCase());
                    int x = this.getIntArg(args, 4);
                    int y = this.getIntArg(args, 5);
                    this.getIntArg(args, 6);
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
                    this.game.hintText = MainCanvas.player.name;
                    this.startMove(MainCanvas.player, parseDirection(getArg(args, 1).toLowerCase()), this.getIntArg(args, 2), this.getIntArg(args, 3), this.getBoolArg(args, 4), false);
                    break;
                case 15:
                    this.game.hintText = getArg(args, 1);
                    this.startMove(findActor(this.game.hintText), parseDirection(getArg(args, 2).toLowerCase()), this.getIntArg(args, 3), this.getIntArg(args, 4), this.getBoolArg(args, 5), this.getBoolArg(args, 6));
                    break;
                case 16:
                    SkillData.gameMode = 1;
                    SkillData.petIds = new int[this.getIntArg(args, 1)];

                    for (int i = 0; i < SkillData.petIds.length; ++i) {
                        SkillData.petIds[i] = this.getIntArg(args, i + 2);
                    }

                    SkillData.encounterId = this.getIntArg(args, 2 + SkillData.petIds.length);
                    getArg(args, 3 + SkillData.petIds.length);
                    this.game.loadingScreen.imageName = getArg(args, 4 + SkillData.petIds.length);
                    this.game.loadingScreen.bgName = getArg(args, 5 + SkillData.petIds.length);
                    this.game.loadingScreen.startX = this.getIntArg(args, 6 + SkillData.petIds.length);
                    this.game.loadingScreen.startY = this.getIntArg(args, 7 + SkillData.petIds.length);
                    this.game.loadingScreen.stepCount = this.getIntArg(args, 8 + SkillData.petIds.length);
                    this.game.loadingScreen.spawn((Actor) null);
                    this.game.loadingScreen.load();
                    break;
                case 17:
                    this.changeScene(getArg(args, 1), getArg(args, 2), this.getIntArg(args, 3), this.getBoolArg(args, 4));
                    break;
                case 18: {
                    String text = getArg(args, 1);
                    int duration = this.getIntArg(args, 2);
                    this.getBoolArg(args, 3);
                    this.showDialog(text, duration, this.getBoolArg(args, 4), this.getBoolArg(args, 5));
                    break;
                }
                case 19:
                    this.setOverlayText(this.getIntArg(args, 1), this.getIntArg(args, 2), getArg(args, 3));
                    break;
                case 20:
                    findActor(getArg(args, 1)).kind = (byte) this.getIntArg(args, 2);
                    break;
                case 21:
                    SkillData.encounterSlot = this.getIntArg(args, 1);
                    break;
                case 22:
                    setActorState(getArg(args, 1), this.getIntArg(args, 2));
                    break;
                case 23: {
                    int first = this.getIntArg(args, 1);
                    int second = this.getIntArg(args, 2);
                    int third = this.getIntArg(args, 3);
                    int fourth = this.getIntArg(args, 4);
                    this.getIntArg(args, 5);
                    MainCanvas.petList.add(new Bullet(first, second, third, 0, fourth), false);
                    MainCanvas.petList.get(MainCanvas.petList.size() - 1).setTitle(EnemyData.titles[this.getIntArg(args, 1)]);
                    break;
                }
                case 24: {
                    String[] actorNames = new String[10];
                    String[] directions = new String[10];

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
                    SkillData.seedA = this.getIntArg(args, 1);
                    SkillData.seedB = this.getIntArg(args, 2);
                    break;
                case 27: {
                    int count = 0;
                    boolean more = true;

                    while (more) {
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

                    this.game.initPopupList();
                    break;
                }
                case 28:
                    break;
                case 29: {
                    int itemId = this.getIntArg(args, 1);
                    int amount = this.getIntArg(args, 2);
                    boolean notify = this.getBoolArg(args, 3);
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
                    this.game.gameState.clear();
                    break;
                case 33: {
                    String music;
                    if ((music = getArg(args, 1)).equals(MainCanvas.bgmFile)) {
                        break;
                    }

                    MainCanvas.bgmFile = music;
                    if (MainCanvas.chargeLevel <= 0) {
                        break;
                    }

                    MainCanvas.playMusic(1, 100);
                    break;
                }
                case 34: {
                    int duration = this.getIntArg(args, 1);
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
                    if (this.getBoolArg(args, 1)) {
                        MainCanvas.player.kind = 4;
                    } else {
                        MainCanvas.player.kind = 0;
                    }
                    break;
                case 38:
                    this.game.mapView.lightLevel = this.getIntArg(args, 1);
                    this.game.battleWon = true;
                    break;
                case 39:
                    MainCanvas.isSoundOn = true;
                    MainCanvas.screenId = 19;
                    MainCanvas.saveRecord();
                    break;
                case 40: {
                    String name = getArg(args, 1);
                    if (name == null) {
                        break;
                    }

                    MainCanvas.heroName = null;
                    MainCanvas.heroName = name;
                    break;
                }
                case 41: {
                    ValueHolder eff = new ValueHolder(this.getIntArg(args, 1), getArg(args, 2), getArg(args, 3));
                    MainCanvas.effectList2.addElement(eff);
                    break;
                }
                case 42:
                    MainCanvas.inputLocked = this.getBoolArg(args, 1);
                    break;
                case 43:
                    this.game.changeState(this.getIntArg(args, 1));
                    break;
                case 44:
                    break;
                case 45:
                    this.swapLeader(this.getIntArg(args, 1));
                    break;
                case 46:
                    this.moveTo(this.getIntArg(args, 1), this.getIntArg(args, 2), this.getIntArg(args, 3));
                    break;
                case 47:
                    for (int i = 0; i < 6; ++i) {
                        MainCanvas.skillMatrix[i][0] = 999;
                        MainCanvas.skillMatrix[i][1] = 999;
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
                    if (MainCanvas.audioPlayer != null) {
                        MainCanvas.audioPlayer.stop();
                        MainCanvas.audioPlayer = null;
                    }
                    break;
                case 54:
                    this.game.loadMenuAssets();
                    break;
                case 55:
                    this.game.blinkTimer = this.getIntArg(args, 1);
                    this.game.coins2 = this.getIntArg(args, 2);
                    this.game.blink = true;
                    break;
                case 56:
                    MainCanvas.hasCounter = this.getBoolArg(args, 1);
                    break;
                case 57:
                    for (int i = 0; i < MainCanvas.alertVector.size(); ++i) {
                        MainCanvas.skillMatrix[i][0] -= MainCanvas.skillMatrix[i][0] / 10;
                    }
                    break;
                case 58:
                    this.moveToScreen(this.getIntArg(args, 1), this.getIntArg(args, 2), this.getIntArg(args, 3));
                    break;
                case 59:
                    break;
                case 60:
                    MainCanvas.removeItem(this.getIntArg(args, 1));
                    break;
                case 61:
                    findActor(getArg(args, 1)).stats = this.getIntArg(args, 2);
                    break;
                case 62: {
                    boolean visible = this.getBoolArg(args, 1);

                    for (int i = MainCanvas.alertVector.size(); i < MainCanvas.entities.size(); ++i) {
                        Actor entity;
                        (entity = (Actor) MainCanvas.entities.elementAt(i)).state = 4;
                        entity.visible = visible;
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
                        if (this.getIntArg(args, count + 1) >= 0) {
                            ++count;
                            continue;
                        }

                        more = false;
                    }

                    SkillData.petIds = new int[count];

                    for (int i = 0; i < count; ++i) {
                        SkillData.petIds[i] = this.getIntArg(args, i + 1);
                    }
                    break;
                }
                case 66:
                    SkillData.mapId = this.getIntArg(args, 1);
                    SkillData.mapSub = this.getIntArg(args, 2);
                    break;
                case 67:
                    setActorImage(getArg(args, 1), getArg(args, 2));
                    break;
                case 68:
                    setActorsVisible(this.getBoolArg(args, 1));
                    break;
                case 69: {
                    setVar("miniMoney", Math.abs(GameUtil.random.nextInt()) % 29001 + 1000);
                    setVar("miniItem", Math.abs(GameUtil.random.nextInt()) % 16 + 43);
                    int item;

                    do {
                        item = Math.abs(GameUtil.random.nextInt()) % 43;
                    } while (MainCanvas.itemMatrix[item][12] > 3);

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
                    this.game.hintText = MainCanvas.player.name;
                    // move the player backwards, opposite to the facing direction
                    int directionIndex = 0;
                    switch (MainCanvas.player.direction) {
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

                    this.startMove(MainCanvas.player, directionIndex, this.getIntArg(args, 1), this.getIntArg(args, 2), this.getBoolArg(args, 3), false);
                    break;
                }
                default:
                    break;
            }

        }
    }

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

        if (operatorIndex < 0) {
            return false;
        }

        String codeString = expression.substring(0, operatorIndex);
        int leftValue = getVarValue(codeString);
        codeString = expression.substring(operatorIndex + opLength, expression.length());
        int rightValue = getVarValue(codeString);
        if (getVarValue(codeString) == 0) {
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

    private static int findVarIndex(String name) {
        for (int i = 0; i < varCount; ++i) {
            try {
                if (varNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
                    return i;
                }
            } catch (Exception e) {
                System.out.println("vName");
            }
        }

        return -1;
    }

    private static int getVarValue(String name) {
        for (int i = 0; i < varCount; ++i) {
            if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return varValues[i];
            }
        }

        return 0;
    }

    private static String getArg(String args, int index) {
        try {
            if ((args = args.trim()).length() <= 0) {
                return null;
            } else {
                args = splitField(args + ",", index, ",");
                if (args.charAt(0) == '"') {
                    args = args.substring(1, args.length() - 1);
                }

                return args;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private boolean getBoolArg(String args, int index) {
        try {
            String value = getArg(args, index);
            return value.toLowerCase().compareTo("true") == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private int getIntArg(String args, int index) {
        try {
            String value;
            return findVarIndex(value = getArg(args, index).trim()) >= 0 ? getVarValue(value) : parseIntOrZero(getArg(args, index));
        } catch (Exception e) {
            return -1;
        }
    }

    static void setVar(String name, int value) {
        varValues[findVarIndex(name)] = value;
    }

    static void setState(int newState) {
        state = newState;
    }

    private static String splitField(String text, int pos, String delimiter) {
        if (pos <= 0) {
            return null;
        } else {
            int start = 0;
            int end = 0;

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

            return end == -1 ? text.substring(start).trim() : text.substring(start, end).trim();
        }
    }

    private static int parseIntOrZero(String text) {
        try {
            return Integer.valueOf(text);
        } catch (Exception e) {
            return 0;
        }
    }

    private void enterScene(String sceneName) {
        MainCanvas.scrollOffset = 0;
        MainCanvas.scrollLimit = 300;
        MainCanvas.shopIndex = 0;
        MainCanvas.cursorX = -120;
        MainCanvas.screenId = 2;
        MainCanvas.coins = GameUtil.randomInt(MainCanvas.petTipList.length);
        MainCanvas.loadingLines = GameUtil.wrapWords(MainCanvas.petTipList[MainCanvas.coins], 230, MainCanvas.smallFont);
        this.game.refresh();
        MainCanvas.inputLocked = false;
        if (MainCanvas.player != null) {
            MainCanvas.player.stateFlag = 1;
        }

        this.game.chatText = sceneName;
        MainCanvas.currentPage = 0;
    }

    private void restoreState() {
        int i;
        if (this.needsReset) {
            this.needsReset = false;

            for (i = 1; i < MainCanvas.alertVector.size(); ++i) {
                Actor member;
                (member = (Actor) MainCanvas.alertVector.elementAt(i)).posX = MainCanvas.player.posX;
                member.posY = MainCanvas.player.posY;
                member.direction = MainCanvas.player.direction;
            }

            for (i = 0; i < this.game.statTable.length; ++i) {
                this.game.statTable[i][0] = MainCanvas.player.posX;
                this.game.statTable[i][1] = MainCanvas.player.posY;
                this.game.statTable[i][2] = MainCanvas.player.direction;
            }
        }

        MainCanvas.countItems();
        this.game.releaseAssets();
        MainCanvas.currentPage = 0;
        MainCanvas.screenId = 10;
        if (MainCanvas.musicOn) {
            this.game.saveGame(0);
        }

    }

    private void setPartyPosition(String direction, int x, int y) {
        for (int i = 0; i < MainCanvas.alertVector.size(); ++i) {
            Actor member;
            (member = (Actor) MainCanvas.alertVector.elementAt(i)).posX = x;
            member.posY = y;
            member.direction = (byte) parseDirection(direction);
        }

        for (int i = 0; i < this.game.statTable.length; ++i) {
            this.game.statTable[i][0] = MainCanvas.player.posX;
            this.game.statTable[i][1] = MainCanvas.player.posY;
            this.game.statTable[i][2] = MainCanvas.player.direction;
        }

        this.game.releaseAssets();
        this.game.mapView.needsRedraw = true;
    }

    private void setOverlayText(int x, int y, String text) {
        boolean found = false;
        if (text == null) {
            text = "";
        }

        for (int i = 0; i < this.overlays.size(); ++i) {
            MapLabel label;
            if ((label = (MapLabel) this.overlays.elementAt(i)).x == x && label.y == y) {
                found = true;
                if (text.length() == 0) {
                    this.overlays.removeElementAt(i);
                } else {
                    label.text = text;
                }
                break;
            }
        }

        if (!found && text.length() > 0) {
            this.overlays.addElement(new MapLabel(x, y, text));
        }

    }

    final void changeScene(String dialogText, String bottomText, int portraitIndex, boolean paused) {
        this.game.dead = 0;
        this.game.textOffset = 0;
        this.game.charIndex = 0;
        this.game.needScroll = false;
        if (!dialogText.equals(this.game.dialogText)) {
            this.game.dialogText = dialogText;
            MainCanvas.animFrame2 = 0;
            if (MainCanvas.portraitSprite != null) {
                MainCanvas.portraitSprite.images = null;
                MainCanvas.portraitSprite = null;
            }

            if (portraitIndex != 3 && portraitIndex != 11 && portraitIndex != 12) {
                MainCanvas.hasSave = false;
            } else {
                MainCanvas.hasSave = true;
            }

            if (portraitIndex > 0) {
                String[] names = new String[]{UnitTable.names[portraitIndex]};
                MainCanvas.portraitSprite = ActionSprite.loadImages("/action/" + UnitTable.names[portraitIndex] + ".act", names, null);
            }
        }

        MainCanvas.storyLines = MainCanvas.wrapText(bottomText, 140);
        findActiveActor(dialogText);
        if (MainCanvas.frameTile == null) {
            MainCanvas.frameTile = MainCanvas.loadImage("duihuakuang", 3, null);
        }

        if (paused) {
            MainCanvas.screenId = 9;
        } else {
            MainCanvas.screenId = 7;
        }

        setState(4);
    }

    final void showDialog(String text, int scrollX, boolean showFrame, boolean wordWrap) {
        if (MainCanvas.frameTile == null) {
            MainCanvas.frameTile = MainCanvas.loadImage("duihuakuang", 3, null);
        }

        MainCanvas.gameState2 = MainCanvas.screenId;
        this.game.mapScrollX = scrollX;
        this.game.cursorY = 0;
        this.game.clearBackground = showFrame;
        MainCanvas.textLines = MainCanvas.wrapText(text, 180);
        this.game.popup = new ListMenu(MainCanvas.textLines, 8, (320 - MainCanvas.textLines.length * 17) / 2, MainCanvas.textLines.length, 1, MainCanvas.screenHeight - 50);
        this.game.popup.showBackdrop = true;
        this.game.popup.hideText = wordWrap;
        this.game.popup.tag = 40;
        this.game.popup.selectionVisible = false;
        this.game.popup.hidden = true;
        this.game.popup.activate();
        this.game.popup.centerY();
        this.game.popup.centerX();
        MainCanvas.screenId = 8;
        setState(4);
    }

    private void startMove(Actor actor, int direction, int speed, int distance, boolean reverse, boolean followCamera) {
        actor.moveDir = (byte) direction;
        actor.moveStep = 0;
        actor.moveDistance = distance * this.game.mapView.tileWidth / speed;
        actor.visible = true;
        actor.reverse = reverse;
        Actor.moving = followCamera;
        if (followCamera) {
            switch (direction) {
                case 0:
                case 4:
                    this.game.hpValue = 0;
                    this.game.counter = -(distance * this.game.mapView.tileWidth);
                    break;
                case 1:
                case 5:
                    this.game.hpValue = 0;
                    this.game.counter = distance * this.game.mapView.tileWidth;
                    break;
                case 2:
                case 6:
                    this.game.hpValue = -(distance * this.game.mapView.tileWidth);
                    this.game.counter = 0;
                    break;
                case 3:
                case 7:
                    this.game.hpValue = distance * this.game.mapView.tileWidth;
                    this.game.counter = 0;
            }

            this.game.expValue = speed;
            MainCanvas.screenId = 11;
        }

        setState(4);
    }

    final void addMoney(int amount, boolean notify) {
        this.game.money += amount;
        setVar("money", this.game.money);
        if (notify) {
            this.showDialog("\u5f97\u5230\uff1a" + String.valueOf(amount) + "\u5143", 1000, false, false);
        }

    }

    private static void setActorState(String targetId, int newType) {
        for (int i = 0; i < MainCanvas.entities.size(); ++i) {
            Actor entity;
            if ((entity = (Actor) MainCanvas.entities.elementAt(i)).name.equals(targetId)) {
                entity.kind = (byte) newType;
            }
        }

    }

    final Actor createActor(String scriptId, int index, int dirCode, int x, int y) {
        setState(4);
        Actor act = new Actor(index);
        if (dirCode < 4) {
            act.direction = (byte) dirCode;
        } else {
            act.setAction(dirCode);
            act.direction = -1;
        }

        act.name = scriptId;
        act.posX = x;
        act.posY = y;
        act.kind = Actor.kindTable[index];
        if (act.kind == 1 || act.kind == 6) {
            act.homeX = act.posX;
            act.homeY = act.posY;
        }

        if (this.needsReset && act.overlaps(MainCanvas.player.posX, MainCanvas.player.posY, MainCanvas.player.sprite.hitX, MainCanvas.player.sprite.hitY)) {
            act.posY += this.game.mapView.tileHeight;
            if (!this.game.canMoveTo(act)) {
                act.posY -= this.game.mapView.tileHeight << 1;
            } else if (!this.game.canMoveTo(act)) {
                act.posX += this.game.mapView.tileWidth;
            } else if (!this.game.canMoveTo(act)) {
                act.posX -= this.game.mapView.tileWidth << 1;
            }
        }

        MainCanvas.entities.addElement(act);
        MainCanvas.entities.size();
        if (act.kind == 0) {
            MainCanvas.alertVector.addElement(act);
        }

        setState(3);
        return act;
    }

    private static void setActorImage(String targetId, String imageNames) {
        for (int i = 0; i < MainCanvas.entities.size(); ++i) {
            Actor entity = (Actor) MainCanvas.entities.elementAt(i);
            if (imageNames != null && entity.name.equals(targetId)) {
                ((Actor) MainCanvas.entities.elementAt(i)).imageName = imageNames;
            }
        }

    }

    private void removeActor(String targetId) {
        this.game.isBlocked = false;

        for (int i = 0; i < MainCanvas.entities.size(); ++i) {
            Actor removed;
            if ((removed = (Actor) MainCanvas.entities.elementAt(i)).name.equals(targetId)) {
                MainCanvas.entities.removeElementAt(i);

                // keep the shared sprite while another actor of the same type remains
                for (int j = 0; j < MainCanvas.entities.size(); ++j) {
                    Actor entity = (Actor) MainCanvas.entities.elementAt(j);
                    if (removed.type == entity.type) {
                        return;
                    }
                }

                MainCanvas.imageCache.remove(Actor.spriteNames[removed.type]);
                removed.release();
            }
        }

    }

    private void giveItem(int itemId, int amount, boolean notify) {
        if (itemId >= 0 && itemId < MainCanvas.petLevels.length) {
            MainCanvas.effectList.addItem(itemId, amount);
            if (notify) {
                this.showDialog("\u5f97\u5230\uff1a" + MainCanvas.itemNames[itemId] + "X" + amount, 1000, false, false);
            }
        }

    }

    private void moveTo(int x, int y, int speed) {
        this.game.hpValue = x;
        this.game.counter = y;
        this.game.expValue = speed;
        MainCanvas.screenId = 11;
        setState(4);
    }

    private void moveToScreen(int x, int y, int speed) {
        this.game.hpValue = x - 120 + MainCanvas.cameraX;
        this.game.counter = y - 160 + MainCanvas.cameraY;
        this.game.expValue = speed;
        MainCanvas.screenId = 11;
        setState(4);
    }

    static Actor findActor(String name) {
        if (name == null) {
            return null;
        } else {
            for (int i = 0; i < MainCanvas.entities.size(); ++i) {
                if (((Actor) MainCanvas.entities.elementAt(i)).name.equals(name)) {
                    return (Actor) MainCanvas.entities.elementAt(i);
                }
            }

            return null;
        }
    }

    private static Actor findActiveActor(String targetId) {
        if (targetId != null) {
            for (int i = 0; i < MainCanvas.entities.size(); ++i) {
                if (((Actor) MainCanvas.entities.elementAt(i)).name.equals(targetId)) {
                    if (((Actor) MainCanvas.entities.elementAt(i)).type > 5) {
                        return null;
                    }

                    return (Actor) MainCanvas.entities.elementAt(i);
                }
            }
        }

        return null;
    }

    private static void setActorsVisible(boolean visible) {
        for (int i = 1; i < MainCanvas.alertVector.size(); ++i) {
            Actor member;
            (member = (Actor) MainCanvas.alertVector.elementAt(i)).kind = visible ? (byte) 0 : (byte) 4;
        }
    }

    private void swapLeader(int leaderType) {
        int size = MainCanvas.alertVector.size();
        int[] order = new int[size];
        int oldLeaderType = 0;

        int i;
        Actor member;
        for (i = 0; i < size; ++i) {
            member = (Actor) MainCanvas.alertVector.elementAt(i);
            if (i == 0) {
                oldLeaderType = member.type;
            } else if (member.type == leaderType) {
                order[0] = member.type;
                order[i] = oldLeaderType;
            } else {
                order[i] = member.type;
            }
        }

        MainCanvas.alertVector.removeAllElements();

        for (i = 0; i < size; ++i) {
            for (int j = 0; j < MainCanvas.entities.size(); ++j) {
                member = (Actor) MainCanvas.entities.elementAt(j);
                if (order[i] == member.type) {
                    MainCanvas.alertVector.addElement(member);
                }
            }
        }

        this.game.levelIndexes = null;
        this.game.levelIndexes = new int[MainCanvas.alertVector.size()];
        this.game.mapNames = null;
        this.game.mapNames = new String[MainCanvas.alertVector.size()];

        for (i = 0; i < MainCanvas.alertVector.size(); ++i) {
            Actor entity = (Actor) MainCanvas.alertVector.elementAt(i);
            this.game.levelIndexes[i] = entity.type;
            this.game.mapNames[i] = entity.name;
        }

        MainCanvas.player = (Actor) MainCanvas.alertVector.elementAt(0);
    }

    private static void resetTimer() {
        if (!MainCanvas.autoMode) {
            MainCanvas.pendingAction = 0;
            MainCanvas.instance.setNextState(0);
        }

    }

}
