import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes /1, the string table read by MeteosCanvas.openResource(1, language) and loadStrings:
 * a packed file (2-byte entry count, 2-byte end offsets relative to the end of that table, then
 * the entries), one entry a language of Widget.languageCodes (EN FR DE IT ES PT; the English
 * table stands in for all six). An entry is 239 big-endian 2-byte offsets (the last is the
 * length) and then the bytes of strings 0 to 237, one byte a Latin-1 character.
 * BitmapFont draws upper case only; '^' breaks a line; "~N...~" colours a span with colour code
 * N-1 (only where the text goes through drawMarkupText: Widget texts, credits, 208); "%s" is
 * filled by MeteosCanvas.formatString. Ids no code names are left empty unless a screen of /17
 * uses them as a caption (those are marked [17]).
 */
public class Strings
{
    /**
     * The index is the string id, 0 to 237. An id never passed to s stays null, and write turns it
     * into an empty entry.
     */
    static final String[] T = new String[238];

    /**
     * A later call with the same id replaces the earlier text. Ids can therefore be set in any
     * order, as the help pages below are.
     */
    static void s(int id, String text)
    {
        T[id] = text;
    }

    static {
        s(0, "Keep the columns clear^as long as you can!"); // briefing goal, modes 4 and 6 (Widget 4864)
        s(1, "Launch the blocks into space!"); // [17] screen 1 splash
        s(2, "MIDP 2.0 edition"); // [17] screen 1 splash
        s(3, "Press any key"); // [17] title screen prompt
        s(4, "Select"); // [17] left soft key label
        s(5, "Back"); // [17] right soft key label
        s(6, "Loading"); // loading text, "Loading  42%" (Widget 515)
        s(7, "Get ready!"); // [17] loading screen before a level
        s(8, "Main menu"); // [17] title of screen 6
        s(9, "Time"); // HUD time label; also [17] tally label
        s(10, "Score"); // HUD score label; also [17] tally label
        s(11, "Language"); // [17]
        s(12, "Options"); // [17]
        s(13, "Yes"); // [17] dialog answer 0
        s(14, "No"); // [17] dialog answer 1
        s(15, "Story"); // [17] main menu 0
        s(16, "Skip"); // right soft key under a tutorial message (MeteosCanvas.drawMessageBox)
        s(17, "Timed levels"); // [17] main menu 1
        s(18, "Special levels"); // [17] main menu 2
        s(19, "Links"); // [17] main menu 3
        s(20, "Help"); // [17] main menu 5, pause 2
        // 21..28: the planets, also their guardians (Game.characterIndex + 21) and timed levels
        s(21, "Ember");
        s(22, "Glacia");
        s(23, "Dune");
        s(24, "Verdis");
        s(25, "Tempest");
        s(26, "Quartz");
        s(27, "Magma");
        s(28, "Nova");
        s(29, "Credits"); // [17]
        s(30, "Exit"); // [17] main menu 7
        s(31, "Volume"); // [17]
        s(32, "Difficulty"); // [17]
        s(33, "Restart this level?"); // dialogs 6 and 11
        s(34, "Exit the game?"); // dialog 2
        s(35, "Quit to the main menu?^The progress in this^level will be lost."); // dialog 1
        // 36: credits, built per language by credits() below
        s(37, "Move hints"); // [17] options: MeteosCanvas.hintsEnabled gates the hint bounce
        s(38, "Tips"); // [17] options: Game.optionFlags bit 0 hides the tips
        s(39, "Reset data"); // [17] options
        s(40, "Story"); // main menu progress, "Story  42%" (Widget 1536)
        s(41, "< Off >"); // [17] option values
        s(42, "< Low >");
        s(43, "< Medium >");
        s(44, "< High >");
        s(45, "< Easy >");
        s(46, "5: next page   Right key: pause menu"); // help pages footer in a level (Widget 4352)
        s(47, "< Normal >");
        s(48, "Exit"); // dialog 2 title; right soft key while the menu is open (drawMessageBox)
        s(49, "< Hard >");
        s(50, "< On >");
        s(51, "Press 5 to select"); // [17] options prompt (widget 6)
        s(52, "Web link"); // dialog 13 title
        s(53, "Sound"); // dialog 0 title
        s(54, "English"); // [17] languages
        s(55, "Fran\u00e7ais");
        s(56, "Deutsch");
        s(57, "Reset"); // dialog 5 title
        s(58, "Erase all progress^and records?"); // dialog 5
        s(59, "Italiano");
        s(60, "Espa\u00f1ol");
        s(61, "Portugu\u00eas");
        s(62, "Best score"); // [17] timed levels
        s(63, "Best result");
        s(64, "Best time");
        s(65, "Best "); // HUD label before the record (drawTopHud, right-aligned at x 184)
        s(66, "Hurry!"); // HUD, goal bar nearly empty
        s(67, "Expert"); // [17] screen 9 answer 1
        s(68, "Stage clear!"); // tally result (Widget 5632)
        s(69, "Guardian defeated!"); // tally result, mode 2
        s(70, "Every world is saved!"); // tally result, level 23
        s(71, "The eight worlds are free!^Thank you for playing."); // ending text
        s(72, "The end"); // ending text after the wipe (Widget 7171)
        s(73, "How do you want to play?"); // [17] screen 9 title
        s(74, "How to play"); // [17]
        s(75, "Play tutorial"); // [17]
        s(76, "Home page"); // [17] links 0..2
        s(77, "Online help");
        s(78, "Good!"); // praise after a big launch (MeteosCanvas.drawMessage: > 600, > 1000, > 2000)
        s(79, "Great!");
        s(80, "Excellent!");
        s(81, "All clear!"); // Tile.destroy message 0x55000051
        s(82, "Column full!"); // column warning
        s(83, "Play with sound?"); // dialog 0: yes keeps the volume, no sets it to 0
        s(84, "Show tips while^you play?"); // dialog 4, first play: answer 0 clears optionFlags bit 0
        s(85, "Try again?"); // dialog 3, level lost
        s(86, "News"); // [17] links 2
        s(87, "More:"); // [17] links 3
        s(88, "< Link 4 >"); // [17] extra links (URL-MORE1..4)
        s(89, "< Link 5 >");
        s(90, "< Link 6 >");
        s(91, "< Link 7 >");
        s(92, "Press 5 to visit"); // [17]
        s(93, "The game closes to^open the web page."); // [17] links label (widget 11)
        s(94, "Paused"); // [17]
        s(95, "Resume"); // [17] pause 0
        s(96, "Restart"); // [17] pause 3
        // 97..104: the message of a story win on screen 20: a text id of /26 param 13 (Levels
        // uses 97..104) or item k's message 97 + k beside its picture, so each reads both ways
        s(97, "Nice launching! The next^stage is waiting.");
        s(98, "Your launches are getting^stronger!");
        s(99, "This planet can breathe^again!");
        s(100, "The guardians are^getting nervous!");
        s(101, "Halfway across the stars!");
        s(102, "The skies are clearing!");
        s(103, "Only the last worlds^remain!");
        s(104, "Note"); // message box title, dialog 4 title; also a win message in Levels (rows 21..23)
        s(105, "Hint"); // message box headline, large (messageType 3)
        s(106, "Give up"); // [17] pause 4
        s(107, "Exit game"); // [17] pause 6
        s(108, "Results"); // [17] screen 21 title
        s(109, "Play with move hints."); // screen 9 description, answer 0
        s(110, "Play without move hints:^for experts only."); // screen 9, answer 1
        // 111..114: story text of a pair of worlds (characterIndex >> 1), 115 the second text
        s(111, "The guardians of Ember and^Glacia rain blocks on the^planets around them.");
        s(112, "Dune and Verdis are buried^under falling blocks.");
        s(113, "Storms of blocks sweep over^Tempest and Quartz.");
        s(114, "The last guardians wait^on Magma and Nova.");
        s(115, "Launch the blocks back into^space and free the planets!");
        s(116, "Normal"); // second row of screens 9 and 10
        // 117..120: description of a page of special levels (117 + page)
        s(117, "Page 1: gentle challenges^with plenty of lives.");
        s(118, "Page 2: the blocks fall faster.");
        s(119, "Page 3: fewer lives to spare.");
        s(120, "Page 4: the hardest tests.");
        // 121..128: main menu descriptions (121 + item)
        s(121, "Travel through eight worlds^and save them from the blocks.");
        s(122, "Hold out as long as you can^on each planet.");
        s(123, "Extra challenges with lives.");
        s(124, "Visit web pages.");
        s(125, "Volume, difficulty, hints^and language.");
        s(126, "Learn how to play.");
        s(127, "The people behind the game.");
        s(128, "Leave the game.");
        // 129..134: options descriptions (129 + item)
        s(129, "Set the volume of the music^and the sounds.");
        s(130, "Easy or Normal. Hard opens^once the story is cleared.");
        s(131, "Show a possible move when^you wait for a while.");
        s(132, "Show tips at the start^of some levels.");
        s(133, "Choose the language.");
        s(134, "Erase your progress^and your records.");
        // 135..137: help menu descriptions (135 + item)
        s(135, "Read the rules and controls.");
        s(136, "Play the tutorial level.");
        s(137, "See who made the game.");
        s(138, "Press 5 to continue"); // message box, bottom line
        s(139, "A life is lost!"); // Game, mode 1 full column (message 0x30)
        s(143, "Line up three of a colour!"); // Game, until the first launches (message 0x60, arrow)
        s(147, "Again?"); // dialog 7 title during special levels
        s(148, "Start!"); // large notice (MeteosCanvas.drawNotice)
        s(149, "You have %s.^Do not let the columns^fill up!"); // briefing goal, mode 1: "3  lives"
        s(150, "Start with %s"); // special level info: "3 lives"
        s(151, "lives");
        s(152, "Play this level again?"); // dialog 7
        s(153, "life");
        s(154, "Level failed"); // dialog title during special levels; [17] dialog 3 label
        s(155, "Life"); // HUD of mode 1, one life left
        s(156, "Lives"); // HUD of mode 1
        s(157, "Press 5 to start"); // message box, messageType 4
        s(158, "Goal reached!"); // notices (MeteosCanvas.checkProgress)
        s(159, "75% done!");
        s(160, "Halfway there!");
        s(161, "25% done!");
        s(162, "Press 5 to continue"); // [17]
        s(163, "Special levels are open!^Find them in the^main menu."); // screen 23, first unlock
        // 164..167: level type labels, 164 + mode (HUD at 7,60; map labels)
        s(164, "Launch");
        s(165, "Lives");
        s(166, "Guardian"); // also the prefix of the mode 2 goal, "Guardian Ember"
        s(167, "Time attack");
        s(168, "Defeat %s!"); // briefing goal, mode 2
        s(169, "Launch %s blocks^within %s!"); // briefing goal, mode 3: count, "2 : 00"
        s(170, "Launch %s blocks!"); // briefing goal, mode 0
        s(171, "Press 5 to skip"); // [17]
        s(172, "Right key: map"); // [17] tally, back skips to the map
        s(173, "New timed level!"); // [17] tally bonus panel
        s(174, "2 4 6 8: move   5: enter"); // [17] map hint
        // 175..181: briefing title, 175 + mode
        s(175, "Launch mission");
        s(176, "Survival");
        s(177, "Guardian battle");
        s(178, "Race the clock");
        s(179, "Endurance");
        s(180, "Well done!"); // mode 5 (unused); 180..185 the win title of rank 0..5 (screen 20)
        s(181, "Bonus!"); // mode 6, the timed levels' briefing title, and rank 1
        s(182, "Great job!");
        s(183, "Superb!");
        s(184, "Amazing!");
        s(185, "Fantastic!");
        s(186, "Congratulations!"); // [17] screen 23
        s(187, "Thank you for playing!"); // [17] screen 24
        // 188..193 Game.tutorialMessages, 194..197 Game.hintMessages: the message box, drawn at a
        // 6-pixel line pitch, so lines are set two '^' apart
        s(188, "Welcome! Blocks fall from^^the sky into the columns.");
        s(189, "Move the cursor with^^2 4 6 8 or the arrows.");
        s(190, "Reward"); // [17] screen 20
        s(191, "Press 5 to swap the block^^under the cursor with^^the one below it.");
        s(192, "Line up three or more of^^one colour in a row or a^^column to launch them!");
        s(193, "Launch the goal number of^^blocks to clear the stage.^^Good luck!");
        s(194, "Ignite a flying stack^^again to push it higher!");
        s(195, "Keep the columns low:^^a full column ends^^the game.");
        s(196, "Launch big stacks for^^bonus points!");
        s(197, "Watch the goal bar at^^the top of the screen.");
        s(198, "sec"); // HUD seconds, "12 sec"
        s(199, "Story mode"); // pause screen, Game.challengeType() 0, 2, 1
        s(200, "Timed level");
        s(201, "Special level");
        s(202, "Two stages to go!"); // tally result after levels 21 and 22
        s(203, "The last stage awaits!");
        s(204, "Give up and return^to the map?"); // dialog 8
        s(205, "Give up and return to^the timed levels?"); // dialog 10
        s(206, "Give up and return to^the special levels?"); // dialog 9
        s(207, "Goal"); // [17] briefing
        s(208, "Press # for the next page"); // special levels bar (Widget.drawCustom 3348)
        s(209, "You saved every world!^Well done!"); // screen 23 after the story
        s(210, "Superb!"); // timed level result by grade
        s(211, "Good job!");
        s(212, "Keep practising!");
        s(216, "5: next page   Right key: back"); // help pages footer in the menus
        // [17] help pages, screen 17 widgets 9..16 (the third shows only once unlocked)
        s(140, "~4Goal~^^Blocks of many colours pile up^in the columns. Line up three^or more of one colour in a row^or a column: they ignite and^launch the stack above them.^^Send the blocks off the top of^the screen to clear them.");
        s(141, "~4Controls~^^2 4 6 8 or the arrows move^the cursor.^^5 or fire swaps the block under^the cursor with the one below it.^^The right soft key opens the^pause menu.");
        s(142, "~4Expert play~^^You cleared every world!^Choose Expert when you start a^level to play without the^move hints.");
        s(144, "~4Launching~^^A launched stack rises while it^has thrust. Ignite more blocks^in a flying stack to push it^higher. If it falls back, it^lands on its column again.");
        s(145, "~4Danger~^^When a column fills up to the^top, a warning sounds. In most^levels a full column ends^the game.");
        s(146, "~4Level types~^^Launch: send the goal number^of blocks into space.^Lives: a full column costs^a life.^Guardian: hit the guardian^with blocks until it falls.^Time attack: reach the goal^before the time runs out.");
        s(217, "~4Special blocks~^^Some blocks carry a special^power. Launch them to use it.^Clear the story stages to^discover new ones.");
        s(218, "~4Progress~^^Clear the three stages of a^world to reach the next one.^Special and timed levels open^as you play. Your progress is^saved on its own.");
        s(219, "Press 5 to see the links,^the right key for the menu."); // [17] screen 24
        s(220, "Choose the difficulty.^You can change it later^in the options."); // [17] screen 10
        s(221, "Easy"); // [17] screen 10
        // 222..228: suffixes of the JAD properties URL-HOME ... URL-MORE4 (Widget.loadUrls)
        s(222, "HOME");
        s(223, "HELP");
        s(224, "NEWS");
        s(225, "MORE1");
        s(226, "MORE2");
        s(227, "MORE3");
        s(228, "MORE4");
        s(229, "Expert play unlocked!"); // [17] help pages, shown once unlocked
        s(232, "Stage"); // "Stage 1-2" in the HUD and the special levels
        s(233, "Expert play is open.^Choose it when you^start a level."); // screen 23, second step
        s(236, "Open the web page?^The game will close."); // dialog 13
        s(237, "Skip the tutorial?"); // dialog 12
    }

    // MeteosCanvas.versionOffsets: where loadStrings writes the 5 bytes of MIDlet-Version in string 36
    static final int[] VERSION_AT = {32, 32, 32, 33, 32, 31};

    /**
     * String 36, the credits scrolled on screen 14: lines end with '^' (the last too, or
     * Widget.renderToBuffer drops it) and hold at most 47 bytes. The blank line before "Version"
     * is padded with spaces so that the 5-byte version slot falls at VERSION_AT[language].
     */
    static String credits(int language)
    {
        String head = "~2Credits~^";
        StringBuffer pad = new StringBuffer();
        // The digits of "^Version 0.0.0" start 9 characters after the pad: the '^' plus "Version
        // ". They also come after the 11 characters of head, so the loop stops at the first pad
        // where 11 + pad + 9 reaches the slot. A slot of 32 gives 12 spaces, 33 gives 13 and 31
        // gives 11. A slot below 20 can never be reached, and write then rejects it.
        while (head.length() + pad.length() + 1 + 8 < VERSION_AT[language]) {
            pad.append(' ');
        }
        // The pad stands on its own line between the title and the version line, so it scrolls by
        // as a blank line.
        return head + pad + "^Version 0.0.0^^"
            + "A block launching puzzle^for MIDP 2.0 phones^^"
            + "~4Programming~^The project team^^"
            + "~4Pictures and sound~^Placeholders made^by the resource generator^^"
            + "~4Thanks~^To everyone who plays!^^";
    }

    public static void write(File dir)
    {
        try {
            // The entries are gathered first because the header needs every end offset before it
            // can be written.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int[] ends = new int[6];
            for (int lang = 0; lang < 6; lang++) {
                // This is rebuilt for each language, because credits() gives string 36 a different
                // pad per language.
                byte[][] b = new byte[238][];
                for (int i = 0; i < 238; i++) {
                    // Only string 36 differs between languages. Every other id repeats the English
                    // text of T, and an id never set becomes an empty string.
                    String t = i == 36 ? credits(lang) : T[i] == null ? "" : T[i];
                    // Each character becomes one byte. Java's getBytes puts '?' in place of any
                    // character outside Latin-1, so such text cannot be stored.
                    b[i] = t.getBytes("ISO-8859-1");
                }
                int at = 0;
                // There are 239 offsets for 238 strings. Each is written before its string's
                // length is added, so offset i is where string i starts and the last is the total
                // length. An empty string repeats the offset before it. Offsets count from the
                // first string byte, just after the 478-byte offset table.
                for (int i = 0; i <= 238; i++) {
                    // Each offset is two bytes, big-endian, and write keeps only the low 8 bits of
                    // its argument. So the strings of one language must total under 65536 bytes,
                    // or the offsets wrap.
                    body.write(at >> 8);
                    body.write(at);
                    if (i < 238) {
                        at += b[i].length;
                    }
                }
                for (int i = 0; i < 238; i++) {
                    body.write(b[i]);
                }
                // The slot is checked on the credits text itself. With one byte per Latin-1
                // character, the string index equals the byte index inside string 36. A mismatch
                // stops the whole build, so no table is written with its version slot somewhere
                // else.
                if (!credits(lang).substring(VERSION_AT[lang], VERSION_AT[lang] + 5).equals("0.0.0")) {
                    throw new IllegalStateException("version slot of language " + lang);
                }
                // This is the running size of body, so entry k spans ends[k-1] (0 for the first)
                // to ends[k]. Both count from the end of the 14-byte header written below.
                ends[lang] = body.size();
            }
            FileOutputStream out = new FileOutputStream(new File(dir, "1"));
            // The entry count, 6, as two big-endian bytes.
            out.write(0);
            out.write(6);
            for (int i = 0; i < 6; i++) {
                // The same two-byte limit applies here: all six entries together must stay under
                // 65536 bytes.
                out.write(ends[i] >> 8);
                out.write(ends[i]);
            }
            body.writeTo(out);
            out.close();
        } catch (IOException e) {
            // An I/O failure aborts the generator as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
