/*
 * Runs a three-car pseudo-3D racing game on a 128×128 canvas as a state machine. setState parks
 * the game in LOADING with a target state, updateGame advances loading and the per-state logic
 * each tick, and drawContent draws the matching screen; the two menus are handed to an LCDUI List
 * whose choices come back through commandAction. Each race builds a 300-segment heading and height
 * table from per-track lists, and positions, speeds and angles are integers in 1/128 units, with a
 * sine table generated at start. During a race, updateRace moves the player (index 0) and two
 * opponents, resolves collisions and adjusts the player's place, while drawWorld projects up to 14
 * slices ahead and paints them far to near. A shared line buffer filled by beginText, appendText
 * and wrapLine carries the text of the intro, hint, loading and results screens, and championship
 * progress lives in a one-record RecordStore written when the player finishes and read at
 * initialisation.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Экран игры: загрузка, меню, выбор трассы, заезд и результаты.
 */
public class RaceCanvas extends CounterCanvas {
    /**
     * Объект, переданный при инициализации
     */
    private Placeholder app;
    /**
     * флаг на выход
     */
    private boolean quitRequested = false;

    /** Игровые состояния **/
    private static final int LOADING                    = 0;    // загрузка перед следующим состоянием
    /**
     * Entered through LOADING; a key press, or 6 s after its text finishes scrolling, moves on to
     * RACE.
     */
    private static final int INTRO                      = 1;    // экран трассы перед заездом
    private static final int RACE                       = 2;    // гонка идет
    private static final int CHOOSE_TRACK               = 3;    // выбор трассы
    private static final int RACE_FINISHED              = 4;    // гонка завершена
    /**
     * GAME_MENU and CHOOSE_TRACK draw nothing themselves: drawMenu makes the prepared List current
     * and commandAction handles the choice.
     */
    private static final int GAME_MENU                  = 5;    // главное меню

    /** Фазы гонки **/
    private static final int COUNTDOWN = 0;                 // обратный отсчет
    /**
     * raceStage starts at COUNTDOWN; updateRace switches it to GO once phaseTimer passes 4000 ms,
     * and updateCar sets FINISHED after the player's third lap. The race clock runs only in GO.
     */
    private static final int GO        = 1;                 // поехали
    private static final int FINISHED  = 2;                 // финиш

    /* Границы места в гонке */
    private static final int LAST_PLACE = 20;               // последнее место
    /**
     * place starts at LAST_PLACE and adjustPlace moves it by one per pass without bounds, so
     * clampedPlace limits it to 1..20 where it is shown or scored.
     */
    private static final int FIRST_PLACE = 1;               // первое место

    /** Режим гонки **/
    private static final int MODE_SINGLE = 1;               // одиночная гонка
    /**
     * In championship mode tracks 1 to 3 are raced in order and points add up; onKeyPressed sets
     * trackIndex to 4 after the third, which getScore takes as completion.
     */
    private static final int MODE_CHAMPIONSHIP = 2;         // чемпионат

    /* Количество трасс */
    private static final int TRACK_COUNT = 3;

    /**
     * время текущего круга в мсек
     */
    private int lapTime;
    /**
     * миллисекунды общего времени
     */
    private int millis;
    /**
     * секунды общего времени
     */
    private int seconds;
    /**
     * минуты общего времени
     */
    private int minutes;
    /**
     * секунды на прошлом шаге
     */
    private int prevSeconds;
    /**
     * минуты на прошлом шаге
     */
    private int prevMinutes;

    /**
     * правда если заголовок уже нарисован
     */
    private boolean titleDrawn;
    /**
     * правда если текст прокручивается
     */
    private boolean scrolling;

    private boolean finished = false;
    /**
     * чемпионат можно продолжить со следующей трассы
     */
    private boolean championshipContinues = false;
    /**
     * Есть ли сохранение
     */
    private boolean hasSave = false;

    /**
     * Набранные очки
     */
    private int points;

    /**
     * флаг запроса пропуска
     */
    private boolean skipRequested = false;

    /** Шрифт и текст **/
    /**
     * текущий шрифт текста
     */
    private Font textFont;
    /**
     * цвет каждой строки текста
     */
    private int[] lineColors = new int[80];

    /**
     * ширина области текста
     */
    private int textWidth;

    /**
     * высота области текста
     */
    private int textHeight;

    /**
     * количество строк для рендеринга
     */
    private int lineCount = 0;

    /**
     * строки текста
     */
    private String[] lines = new String[80];

    /**
     * сколько строк помещается в область текста
     */
    private int visibleLines = 2;
    /**
     * текущая прокрутка текста
     */
    private int scrollOffset;
    /**
     * полная прокрутка текста
     */
    private int scrollMax;
    /**
     * текст разбит на строки и готов к выводу
     */
    private boolean textDone = false;

    /**
     * текст всплывающей подсказки
     */
    private String infoText;

    /**
     * вертикальное смещение машины игрока на неровностях
     */
    private int carBob;

    /**
     * сколько ещё показывать подсказку
     */
    private int infoTimer;

    /** Игровые переменные **/
    /**
     * режим игры
     */
    private int gameMode = MODE_SINGLE;

    /**
     * текущее место игрока в гонке
     */
    private int place;

    /**
     * номер текущего трека
     */
    private int trackIndex;

    /**
     * счётчик для мигания подсказки
     */
    private int frameTick = 0;

    /**
     * счётчик бегущей строки
     */
    private int animTick = 0;

    /**
     * Returned by isResumable; set true when a race starts or a save is pending, cleared by
     * startGame and when the player quits from the menu or results.
     */
    private boolean resumable = false;
    /**
     * True when loadRecord found a save with its continue flag set; resumeGame consumes it by
     * entering the saved track's intro in championship mode, and entering RACE clears it.
     */
    private boolean savePending = false;
    /**
     * текущее состояние
     */
    private int state;

    /**
     * следующее состояние
     */
    private int nextState;

    /** Переменные отрисовки UI **/
    /**
     * высота шрифта в пикселях
     */
    private int fontHeight;
    /**
     * высота плашки с местом
     */
    private int lapBannerY;
    private boolean listBusy;

    /** Игровые переменные **/
    private static final int CAR_COUNT = 3;
    /**
     * поперечное положение машин
     */
    private int[] carLateral;
    /**
     * положение машин вдоль трассы
     */
    private int[] carPos;
    /**
     * машина соперника позади игрока
     */
    private boolean[] carOnLeft;
    /**
     * боковая скорость
     */
    private int[] carSlide;
    /**
     * целевая боковая скорость
     */
    private int[] carSlideLimit;

    /**
     * поворот руля
     */
    private int[] carSteer;

    /**
     * скорость машин
     */
    private int[] carSpeed;

    private int[] carNextSeg;
    /**
     * сегмент, с которого проверяются препятствия
     */
    private int[] carSegIndex;
    /**
     * пройденные круги
     */
    private int[] laps;
    /**
     * поперечное положение на прошлом шаге
     */
    private int[] prevLateral;

    /**
     * положение вдоль трассы на прошлом шаге
     */
    private int[] carLastPos;

    /**
     * максимальная скорость машин
     */
    private int[] carMaxSpeed;

    /**
     * экранная координата X соперников
     */
    private int[] carScreenX;

    /**
     * экранная координата Y соперников
     */
    private int[] carScreenY;

    /** Состояние оппонента **/
    /**
     * Размер изображения оппонента
     */
    private int[] opponentSize;
    /**
     * Номер отрезка трека, на котором находится оппонент
     */
    private int[] opponentSeg;
    /**
     * Флаги видимости оппонента
     */
    private boolean[] opponentVisible;

    /**
     * последняя длина полосы скорости
     */
    private int speedBarLast;

    /**
     * последнее показанное место
     */
    private int lastPlaceShown;

    /**
     * последний показанный круг
     */
    private int lastLapShown;

    /** Анимация состояния **/
    /**
     * время в текущем состоянии
     */
    private int stateTimer = 0;

    /**
     * прогресс загрузки от 0 до 100
     */
    private int transitionPos = 0;

    /**
     * скорость отлетевших препятствий по X
     */
    private int[] pileVX;

    /**
     * скорость отлетевших препятствий по Y
     */
    private int[] pileVY;

    /**
     * отлетевшее препятствие активно
     */
    private boolean[] pileFlying;

    /**
     * положение отлетевших препятствий по X
     */
    private int[] pileX;

    /**
     * положение отлетевших препятствий по Y
     */
    private int[] pileY;

    /**
     * индекс следующего отлетевшего препятствия
     */
    private int pileIndex;

    /** Изображения и ресурсы **/
    private Image numbersImage;
    /**
     * горизонт текущей трассы
     */
    private Image horizonImage;

    /**
     * машина игрока
     */
    private Image carImage;

    /**
     * препятствия у дороги
     */
    private Image pileImage;

    /**
     * полоса скорости
     */
    private Image speedBarImage;

    /**
     * пыль из-под колёс
     */
    private Image dustImage;

    /**
     * машины соперников
     */
    private Image opponentImage;

    /**
     * цифры обратного отсчета
     */
    private Image countdownImage;

    /**
     * иконки трасс
     */
    private Image[] trackIconImages;

    /**
     * Трек
     */
    private Image trackImage;

    /** Частицы третьей трассы **/
    private int[] rainX;

    /**
     * Particle positions are in 1/128 pixel: Y is spawned between roadTop and the bottom edge, X
     * anywhere across the 128-pixel width.
     */
    private int[] rainY;

    /**
     * скорость частиц
     */
    private int[] rainSpeed;

    /**
     * таймер фазы гонки
     */
    private int phaseTimer;

    /**
     * третья трасса: частицы и другое сцепление
     */
    private boolean raining;

    /**
     * сдвиг картинки горизонта
     */
    private int horizonShift = 0;

    /**
     * направление трассы по сегментам
     */
    private int[] trackAngles;

    /**
     * высота трассы по сегментам
     */
    private int[] trackHeights;

    /**
     * тип объекта на сегменте
     */
    private int[] segmentTypes;

    /** Клубы пыли **/
    private int[] puffX;

    /**
     * Puff offsets in pixels from the rear centre of the player's car; puffY counts upward because
     * drawPuffs subtracts it.
     */
    private int[] puffY;

    /**
     * оставшееся время жизни клуба пыли
     */
    private int[] puffTimer;

    /**
     * индекс следующего клуба пыли
     */
    private int puffIndex;

    private int lapMarker;

    /** Объекты у дороги для отрисовки по сегментам **/
    private int[] objectLeft;
    /**
     * Screen data for roadside objects, filled by drawRoad from the near edge of slices 1 to 13
     * and read by drawWorld through drawRoadObject.
     */
    private int[] objectRight;
    private int[] objectY;

    /**
     * тип объекта
     */
    private int[] objectType;

    /**
     * подъём сегмента
     */
    private int[] objectLift;

    /**
     * последний видимый сегмент
     */
    private int visibleSegs = 0;

    /**
     * координаты сегментов дороги
     */
    private int[] shapeData;

    /**
     * фаза гонки
     */
    private int raceStage;

    private int maxDistance = 128 * 132;

    /**
     * таблица синусов от 0 до 90 градусов
     */
    private int[] sineTable;

    /**
     * Флаг перерисовки верхней панели
     */
    private boolean needsBackground;

    /**
     * первый кадр: HUD рисуется целиком
     */
    private boolean firstFrame;

    /**
     * верхний край дороги на экране
     */
    private int horizonY = 85;

    /** Состояние ввода **/
    private boolean steerLeft;

    /**
     * Input flags are set by onKeyPressed during RACE, cleared by onKeyReleased, and all cleared
     * by resumeGame so a key released while paused does not stay held.
     */
    private boolean steerRight;

    /**
     флаг торможения
     */
    private boolean brake;

    /**
     флаг газа
     */
    private boolean accelerate;

    /** Рабочие переменные для построения трассы **/
    private int segCount;
    /**
     * линия горизонта
     */
    private int horizonPos;
    /**
     * длина трассы в сегментах
     */
    private int trackLength;
    /**
     * высота верхней панели
     */
    private int roadTop;

    /**
     * Shared by every instance and reseeded with the current time in initCommands; randomBelow is
     * the only code that draws from it.
     */
    private static Random random;
    /**
     * Список меню
     */
    private List menuList = null;

    /**
     * BACK command attached to both menu lists: on the track list it returns to the main menu, on
     * the main menu it requests quitting.
     */
    public static Command selectCommand; // Команда возврата

    /**
     * Заезд завершён
     */
    private boolean raceOver = false;

    /**
     * Allocates every fixed-size array once, builds the sine table and reads the championship
     * save; it has to run before any race, because loadStep and drawRoad index these arrays
     * directly.
     */
    public void initCommands(Object app) throws IOException {
        super.initCommands(app);
        // shapeData holds 11 ints for each of the 14 road slices drawRoad builds, 14 × 11 = 154.
        this.shapeData = new int[154];
        this.puffX = new int[3];
        this.puffY = new int[3];
        this.puffTimer = new int[3];
        // 300 matches the trackLength loadStep sets: loadCurves fills 30 × 10 segments and
        // loadHeights 12 × 25.
        this.trackAngles = new int[300];
        this.segmentTypes = new int[300];
        this.trackHeights = new int[300];
        // Roadside object slots match the 14 road slices, although drawRoad fills slots 1 to 13.
        this.objectY = new int[14];
        this.objectLeft = new int[14];
        this.objectRight = new int[14];
        this.objectType = new int[14];
        this.objectLift = new int[14];
        // Sixteen rain particles, matching the loops in loadStep, updateRain and drawRain.
        this.rainX = new int[16];
        this.rainY = new int[16];
        this.rainSpeed = new int[16];
        // Per-car arrays use index 0 for the player and 1 and 2 for the opponents, matching
        // CAR_COUNT.
        this.carLateral = new int[3];
        this.carPos = new int[3];
        this.carSlide = new int[3];
        this.carSlideLimit = new int[3];
        this.carSteer = new int[3];
        this.carSpeed = new int[3];
        this.laps = new int[3];
        this.prevLateral = new int[3];
        this.carLastPos = new int[3];
        this.carMaxSpeed = new int[3];
        this.carNextSeg = new int[3];
        this.carSegIndex = new int[3];
        this.carScreenX = new int[3];
        this.carScreenY = new int[3];
        this.opponentSize = new int[3];
        this.opponentSeg = new int[3];
        this.carOnLeft = new boolean[3];
        this.opponentVisible = new boolean[3];
        this.pileX = new int[3];
        this.pileY = new int[3];
        this.pileVX = new int[3];
        this.pileVY = new int[3];
        this.pileFlying = new boolean[3];
        // Seeded with the clock, so pile placement and dust puffs differ between runs.
        random = new Random(System.currentTimeMillis());
        this.sineTable = new int[91];
        this.app = (Placeholder) app;
        selectCommand = new Command(GameMIDlet.getExtraString(10), Command.BACK, 2);

        // The table is built by rotating a vector in one-degree steps in fixed point with 15
        // fractional bits; deltaAngle works out to 65536 × 31415 / 360 / 10000 = 571, about 2π/360
        // × 32768.
        int PRECISION = 15;
        int sine = 0;
        int cosine = (1 << PRECISION);
        // один градус в единицах 1/32768
        int deltaAngle = 2 * 32768 * 31415 / 360 / 10000;

        // Each entry is stored before the step, so entry 0 is 0 and entry 90 lands near 256, the
        // 32768 amplitude shifted right by 7.
        for (int degree = 0; degree <= 90; degree++) {
            sineTable[degree] = sine >> 7;
            // The sine update reads the cosine already changed in this step; this semi-implicit
            // order keeps the amplitude from growing steadily as plain Euler steps would.
            cosine -= sine * deltaAngle >> PRECISION;
            sine += cosine * deltaAngle >> PRECISION;
        }

        // Exceptions from the record store are swallowed; loadRecord clears hasSave as its first
        // step, so a failure leaves nothing to resume.
        try {
            loadRecord("ChampionshipSave"); // Загружаем сохранение
        } catch (Exception e) {
            // Ошибка загрузки сохранения
        }
        // hasSave mirrors the saved continue flag, so a finished single race or final championship
        // track offers nothing to resume on the next start.
        if (hasSave) {
            resumable = true;
            savePending = true;
        } else {
            resumable = false;
            savePending = false;
        }
    }

    /**
     * Обработчик действий с командами
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        // The parent handles its own commands first; events from any displayable other than the
        // current menu list are then ignored.
        super.commandAction(command, displayable);
        Display display = Display.getDisplay(super.midlet);
        if (displayable != menuList) return;
        // A second selection made while loading is ignored, because setState has already switched
        // state to LOADING and neither branch matches.
        if (state == CHOOSE_TRACK) { // Если текущее меню — выбор трассы
            List list = (List) display.getCurrent(); // Получаем текущий список
            listBusy = false;
            if (command == selectCommand) { // Команда возврата
                setState(GAME_MENU); // Возвращаемся в главное меню
                return;
            }
            // List rows 0 to 2 map to tracks 1 to 3, the order buildTrackMenu appends them in.
            switch (list.getSelectedIndex()) { // Обрабатываем выбор
                case 0:
                    trackIndex = 1; // Устанавливаем трек 1
                    setState(INTRO); // Переходим к интро
                    return;
                case 1:
                    trackIndex = 2; // Устанавливаем трек 2
                    setState(INTRO);
                    return;
                case 2:
                    trackIndex = 3; // Устанавливаем трек 3
                    setState(INTRO);
            }
            return;
        }
        // Main-menu row 0 starts a single race via the track list; row 1 starts a championship at
        // track 1 with points cleared and skips the list.
        if (state != GAME_MENU) return;
        List list = (List) display.getCurrent(); // Получаем текущий список
        listBusy = false;
        if (command == selectCommand) { // Команда возврата
            quitRequested = true; // Запрос на выход
            resumable = false;
            return;
        }
        switch (list.getSelectedIndex()) { // Обрабатываем выбор
            case 0:
                gameMode = MODE_SINGLE;
                setState(CHOOSE_TRACK); // Переходим к выбору трассы
                break;
            case 1:
                points = 0; // Сбрасываем очки
                trackIndex = 1; // Чемпионат начинается с трека 1
                gameMode = MODE_CHAMPIONSHIP;
                setState(INTRO); // Переходим к интро
        }
    }

    /**
     * значение из таблицы для угла в градусах
     */
    public int sin(int angle) {
        // Adding 720 first keeps the remainder non-negative for angles down to −720; for example
        // sin(−30) becomes 330, the fourth quadrant, giving −sineTable[30].
        angle = (angle + 720) % 360; // Нормализуем угол
        int res = 0;
        // Results are raw table values, so about 256 stands for 1.0; the other quadrants reflect
        // the first-quadrant table.
        if (angle < 90) { // Первый квадрант
            res = sineTable[angle];
        } else if (angle < 180) { // Второй квадрант
            res = sineTable[180 - angle];
        } else if (angle < 270) { // Третий квадрант
            res = -sineTable[angle - 180];
        } else { // Четвёртый квадрант
            res = -sineTable[360 - angle];
        }
        return res;
    }

    /**
     * значение из таблицы для угла, сдвинутого на 90 градусов
     */
    public int cos(int angle) {
        // Same reflection scheme shifted by 90 degrees, e.g. cos(120) reads −sineTable[30].
        angle = (angle + 720) % 360;
        int res = 0;
        if (angle < 90) { // Первый квадрант
            res = sineTable[90 - angle];
        } else if (angle < 180) { // Второй квадрант
            res = -sineTable[angle - 90];
        } else if (angle < 270) { // Третий квадрант
            res = -sineTable[270 - angle];
        } else { // Четвёртый квадрант
            res = sineTable[angle - 270];
        }
        return res;
    }

    /**
     * sin() для угла в 1/128 градуса с интерполяцией
     */
    public int sinFixed(int angle) {
        // Angles here are in 1/128 degree, so 46080 = 360 × 128 is a full turn; one turn is added
        // to a negative input before it is split.
        if (angle < 0) angle += 46080;

        // angle128 is the fraction within a degree and i the whole degree; sin normalises i, so
        // inputs above one turn also work.
        int angle128 = angle % 128;
        int i = angle >> 7;
        int r = sin(i);
        i = (i + 1) % 360;
        int r2 = sin(i);

        // Linear blend of two neighbouring degrees with weights summing to 128, then halved, so
        // the result is 64 times the table value and about 16384 stands for 1.0; e.g. 11520 (90°)
        // gives 64 × sineTable[90].
        return (128 - angle128) * r + angle128 * r2 >> 1;
    }

    /**
     * cos() для угла в 1/128 градуса с интерполяцией
     */
    public int cosFixed(int angle) {
        // Same interpolation and 16384-per-unit scale as sinFixed, with the cosine reflections.
        if (angle < 0) angle += 46080;

        int angle128 = angle % 128;
        int i = angle >> 7;
        int r = cos(i);
        i = (i + 1) % 360;
        int r2 = cos(i);

        return (128 - angle128) * r + angle128 * r2 >> 1;
    }

    /**
     * Обработчик нажатий клавиш
     */
    public synchronized void onKeyPressed(int key, int keyCode) {
        // Any key first jumps a scrolling text to its end and then acts on the state; in INTRO the
        // same press also starts the race.
        if (textDone && scrollMax > scrollOffset) { // Текст ещё прокручивается
            scrollOffset = scrollMax; // Перескакиваем в конец
        }
        if (state == INTRO) {
            setState(RACE);
            return;
        }
        // On the results screen: a single race quits; the third championship track sets trackIndex
        // to 4, which getScore treats as a completed championship, and quits; otherwise the next
        // track's intro loads.
        if (state == RACE_FINISHED) {
            skipRequested = true;
            if (gameMode == MODE_SINGLE) {
                quitRequested = true;
                resumable = false;
                return;
            }
            if (trackIndex >= 3) {
                trackIndex = 4;
                quitRequested = true;
                resumable = false;
                return;
            }
            trackIndex++;
            setState(INTRO);
            return;
        }
        // Race keys only set flags that updateCar reads every tick; number keys give alternatives
        // to the directional codes.
        if (state == RACE) {
            if (key == KEY_NUM2 || keyCode == UP) { // Обработка ускорения
                accelerate = true;
            }
            if (key == KEY_NUM5 || key == KEY_NUM8 || keyCode == DOWN) { // Обработка тормозов
                brake = true;
            }
            if (key == KEY_NUM3 || key == KEY_NUM6 || keyCode == RIGHT) { // Поворот вправо
                steerRight = true;
            }
            if (key == KEY_NUM1 || key == KEY_NUM4 || keyCode == LEFT) { // Поворот влево
                steerLeft = true;
            }
        }
    }

    /**
     * Обработчик отпускания клавиш
     */
    public void onKeyReleased(int key, int keyCode) {
        // Not limited to RACE, so a key held across a state change is still released.
        if (key == KEY_NUM2 || keyCode == UP) { // Отпущено ускорение
            accelerate = false;
        }
        if (key == KEY_NUM5 || key == KEY_NUM8 || keyCode == DOWN) { // Отпущены тормоза
            brake = false;
        }
        if (key == KEY_NUM3 || key == KEY_NUM6 || keyCode == RIGHT) { // Отпущен правый поворот
            steerRight = false;
        }
        if (key == KEY_NUM1 || key == KEY_NUM4 || keyCode == LEFT) { // Отпущен левый поворот
            steerLeft = false;
        }
    }

    /**
     * Добавляет поворот трассы на несколько сегментов
     * */
    public void addCurve(int length, int curve) {
        // The curve amount is in degrees and stored headings in 1/128 degree; the change is spread
        // linearly so the block's last segment reaches exactly offset + delta. Example:
        // addCurve(10, 25) from heading 0 gives 320, 640, … 3200.
        int offset = 0;
        int delta = curve << 7;
        if (segCount > 0)
            offset = trackAngles[segCount - 1];// Если есть предыдущий сегмент, берём его угол

        for (int i = 0; i < length; i++) {
            // Adding four full turns before the modulo keeps negative headings inside 0..46079.
            trackAngles[segCount + i] = offset + delta * (i + 1) / length;
            // Распределяем изменение угла по длине сегмента
            trackAngles[segCount + i] = (trackAngles[segCount + i] + 128 * 360 * 4) % (128 * 360);
            // Нормализуем угол в пределах 360 градусов
        }
        // segCount carries the write position between calls; loadCurves resets it to 0 first.
        segCount += length;
    }

    /**
     * Устанавливает тип препятствий на указанном участке.
     */
    public void setObstacles(int start, int length, int inc, int type) {
        // Marks every inc-th segment of a range that may start before 0 or run past the end; both
        // wrap through trackLength. The setups call it over the whole track with type 0, clearing
        // types left over from an earlier race.
        for (int offset = 0; offset < length; offset += inc) {
            int seg = (offset + start + trackLength) % trackLength;
            segmentTypes[seg] = type;
        }
    }

    /**
     * Добавляет высоту на указанном участке.
     */
    public void addHeight(int length, int height) {
        // Heights are in 1/128 units and continue from the previous block's last value, like
        // addCurve but without wrapping; it reads trackLength, so loadStep must have set it to 300
        // first.
        int offset = 0;
        int delta = height << 7;
        if (segCount > 0)
            offset = trackHeights[segCount - 1];

        // Example: loadHeights passes 2 << 1 = 4, so delta is 512 and each of the 25 segments
        // rises by 512 × (i + 1) / 25, the first to 20 and the last to 512.
        for (int i = 0; i < length; i++) {
            trackHeights[segCount + i] = offset + delta * (i + 1) / length;
        }

        segCount += length;

        // Smoothing runs once, when the last block fills the track.
        if (segCount != trackLength) return;
        smoothHeights();
    }

    /**
     * Сглаживает высоты дороги, улучшая плавность.
     */
    public void smoothHeights() {
        // One in-place pass mixing each height half-and-half with the mean of its two neighbours,
        // wrapping at both ends; earlier segments are already smoothed when later ones read them.
        for (int z = 0; z < trackLength; z++) {
            int lastSeg = (z + trackLength - 1) % trackLength;
            int nextSeg = (z + 1) % trackLength;
            int i = trackHeights[lastSeg] + trackHeights[nextSeg] >> 1;
            trackHeights[z] = trackHeights[z] + i >> 1;
        }
    }

    /**
     * Загружает данные о кривых поворотах трека.
     */
    public void loadCurves(int[] curves) {
        // 30 blocks of 10 segments, so curves has to hold at least 30 entries.
        segCount = 0;
        int i = 0;
        while (i < 30) {
            addCurve(10, curves[i]);
            ++i;
        }
    }

    /**
     * Загружает данные о высотах поверхности трека.
     */
    public void loadHeights(int[] heights) {
        // 12 blocks of 25 segments; segCount is reset because loadCurves left it at 300.
        segCount = 0;
        int i = 0;
        while (i < 12) {
            addHeight(25, heights[i] << 1);
            ++i;
        }
    }

    /**
     * Настраивает первый трек.
     */
    public void setupTrackOne() {
        // Each entry is the turn in degrees over a 10-segment block; the entries add up to 360, so
        // the heading comes back to its start at the finish line.
        int[] curves = new int[]{-10, 25, 25, 25, 25, -4, 4, 0, 35, 35, 0, 30, 0, 0, 0, (-10), 10, 0, 0, 0, 5, 20, 35, 40, 40, 30, 0, 0, 0, 0};
        // Height steps add up to 0, so the last segment ends level with the first and the
        // wrap-around smoothing joins them.
        int[] heights = new int[]{0, 2, 0, (-2), 0, 0, (-3), 0, 0, 3, 0, 0};
        this.loadCurves(curves);
        this.loadHeights(heights);
        this.setObstacles(0, trackLength, 1, 0);
    }

    /**
     * Устанавливает второй трек.
     */
    public void setupTrackTwo() {
        // These curves also total 360 degrees and the heights 0.
        int[] curves = new int[]{0, 35, 35, (-5), (-7), (-8), 35, 40, 5, 0, (-10), 40, 40, 10, 30, (-20), (-20), 30, 30, 10, 10, 20, 30, 30, (-15), (-35), 30, 20, 0, 0};
        int[] heights = new int[]{0, 1, 1, (-1), 1, 1, (-2), 0, 0, (-1), 0, 0};
        this.loadCurves(curves);
        this.loadHeights(heights);
        this.setObstacles(0, trackLength, 1, 0);
    }

    /**
     * Устанавливает третий трек.
     */
    public void setupTrackThree() {
        // Curves total 360 degrees and heights 0, as on the other tracks.
        int[] curves = new int[]{0, 5, (-15), 10, 0, (-15), (-25), 10, 20, 20, 40, 30, 0, 10, (-5), 10, 15, 40, 40, 25, 0, (-20), 20, 40, 40, 40, 15, 10, 0, 0};
        int[] heights = new int[]{0, 1, 0, (-4), 0, (-1), 4, 0, 5, (-5), 1, (-1)};
        // Set here rather than in loadStep step 0, which resets raining to false before step 10
        // builds the track; that order keeps particles and the lower grip limited to track three.
        raining = true;
        this.loadCurves(curves);
        this.loadHeights(heights);
        this.setObstacles(0, trackLength, 1, 0);
    }

    /**
     * Строит трек и расставляет объекты у дороги.
     */
    public void updateTrackMarkers() {
        // A trackIndex outside 1..3 builds nothing and keeps the previous arrays.
        switch (trackIndex) {
            case 1:
                this.setupTrackOne();
                break;
            case 2:
                this.setupTrackTwo();
                break;
            case 3:
                this.setupTrackThree();
                break;
        }
        // Only segments still of type 0 receive a marker, so the type-0 reset in each setup is
        // what lets markers be placed again.
        int i = 0;
        while (i < trackLength) {
            if (this.segmentTypes[i] == 0) {
                // Every third segment becomes a curve sign when the heading changes by more than 5
                // degrees over the stretch checked below; other segments may get a pile instead.
                if (i % 3 == 0) {
                    int e = 0;
                    int j = 0;
                    while (j < 6) {
                        // The six differences telescope to the heading at i + 11 minus the heading
                        // at i + 5; the fold below corrects the 0/360 seam. Example: 359° to 2°
                        // gives −357°, folded to +3°, so no sign.
                        e += this.trackAngles[(i + 6 + j) % trackLength] - this.trackAngles[(i + 5 + j) % trackLength];
                        ++j;
                    }
                    // Converts from 1/128 degree to whole degrees and folds into −180..180.
                    int o = e >> 7;
                    if (o > 180) {
                        o -= 360;
                    }
                    if (o < -180) {
                        o += 360;
                    }
                    // A positive change gives type 5 and a negative one type 6; drawRoadObject
                    // draws 5 beside the left edge and 6 beside the right.
                    if (o > 5) {
                        this.segmentTypes[i] = 5;
                    }
                    if (o < -5) {
                        this.segmentTypes[i] = 6;
                    }
                } else if (this.randomBelow(8) == 0 && i % 100 >= 50) {
                    if (this.randomBelow(2) == 0) {
                        this.segmentTypes[i] = 7;
                    } else {
                        this.segmentTypes[i] = 8;
                    }
                }
            }
            ++i;
        }
        // Segment 0, the finish line, always carries type 9, the start arch in drawRoadObject.
        this.segmentTypes[0] = 9;
    }

    /**
     * Returns a value in 0..limit − 1; limit must be positive, since % by zero throws.
     */
    public int randomBelow(int limit) {
        int r = -1;
        // nextInt() may be negative and Java's % keeps the sign, so negative draws are discarded;
        // about half of the draws are kept.
        while (r < 0) {
            r = random.nextInt() % limit;
        }
        return r;
    }

    /**
     * Выполняет шаг загрузки гонки по значению прогресса.
     */
    private void loadStep(int progress) {
        // Called by updateGame with progress 0, 5, 10, … 100; only multiples of 10 match a case
        // and the rest fall to default. Any exception, such as a missing image, ends the step
        // quietly. trackLength is set on every call so addHeight and the position math see 300.
        this.trackLength = 300;
        try {
            // Step order matters: step 0 resets cars and flags, step 10 builds the track for the
            // current trackIndex, later steps create images, and step 100 makes the start sound
            // calls.
            switch (progress) {
                case 0: {
                    this.place = LAST_PLACE;
                    int e = 0;
                    while (e < 3) {
                        if (e == 0) {
                            // Start positions in 1/128 segment, with precedence (300 − 24) << 7:
                            // player at segment 276, opponent 1 at 293 ahead and opponent 2 at 272
                            // behind, so carOnLeft (counted as behind) is false for 1 and true for
                            // 2.
                            this.carPos[e] = this.trackLength - 24 << 7;
                        } else if (e == 1) {
                            this.carPos[e] = this.trackLength - 7 << 7;
                            this.carOnLeft[e] = false;
                        } else {
                            this.carPos[e] = this.trackLength - 28 << 7;
                            this.carOnLeft[e] = true;
                        }
                        this.carSteer[e] = 0;
                        // Starting at −1 means the first crossing of the line after the grid makes
                        // laps 0 without a lap message; three further crossings finish the race.
                        this.laps[e] = -1;
                        this.prevLateral[e] = 0;
                        this.carLastPos[e] = this.carPos[e];
                        if (e == 0) {
                            // Max speeds in 1/128 units: player 17920 (140), opponent 1 (100 + 2 ×
                            // track) << 7, e.g. 13056 on track 1, opponent 2 (122 + track) << 7,
                            // e.g. 15744; every car starts already at its max speed.
                            this.carMaxSpeed[e] = 140 * 128;
                        } else if (e == 1) {
                            this.carMaxSpeed[e] = 100 + (this.trackIndex << 1) << 7;
                        } else {
                            this.carMaxSpeed[e] = 122 + this.trackIndex << 7;
                        }
                        this.carSpeed[e] = this.carMaxSpeed[e];
                        this.carSlide[e] = 0;
                        this.carSlideLimit[e] = 0;
                        this.carNextSeg[e] = 0;
                        // The player's first pile scan starts at segment 1.
                        this.carSegIndex[e] = 1;
                        this.opponentVisible[e] = false;
                        ++e;
                    }
                    this.speedBarLast = 0;
                    this.lastPlaceShown = LAST_PLACE;
                    this.lastLapShown = 0;
                    this.scrollOffset = 0;
                    this.textDone = false;
                    this.infoTimer = 0;
                    this.finished = false;
                    this.carBob = 0;
                    this.minutes = 0;
                    this.seconds = 0;
                    this.millis = 0;
                    this.lapTime = 0;
                    // −1 never equals minutes, so the clock counts as changed on the first race
                    // frame.
                    this.prevMinutes = -1;
                    this.raining = false;
                    this.lapMarker = 0;
                    // Lateral positions in 1/128 of a −128..128 range: player at −64, opponent 1
                    // at +64, opponent 2 centred.
                    this.carLateral[0] = -64 * 128;
                    this.carLateral[1] = 64 * 128;
                    this.carLateral[2] = 0;
                    this.steerLeft = false;
                    this.steerRight = false;
                    this.accelerate = false;
                    this.brake = false;
                    this.needsBackground = true;
                    this.firstFrame = true;
                    this.puffIndex = 0;
                    this.raceStage = 0;
                    this.phaseTimer = 0;
                    int n = 0;
                    while (n < 3) {
                        this.pileX[n] = 0;
                        this.pileY[n] = 0;
                        this.pileVX[n] = 0;
                        this.pileVY[n] = 0;
                        this.pileFlying[n] = false;
                        this.puffX[n] = 0;
                        this.puffY[n] = 0;
                        this.puffTimer[n] = 0;
                        ++n;
                    }
                    this.pileIndex = 0;
                    int o = 0;
                    while (o < 16) {
                        // Spreads particles across the 128 × 128 sub-pixel width and between
                        // roadTop and the bottom, each with speed 3 to 5.
                        this.rainX[o] = this.randomBelow(128 * 128);
                        this.rainY[o] = (this.roadTop << 7) + this.randomBelow(128 - this.roadTop << 7);
                        this.rainSpeed[o] = 3 + this.randomBelow(3);
                        ++o;
                    }
                    return;
                }
                case 10: {
                    // horizonSlice picks one third of the horizon sheet per track; horizonPos
                    // fixes the projection's horizon row and roadTop the height of the HUD strip
                    // that every clip uses.
                    this.horizonImage = this.horizonSlice(this.trackIndex - 1);
                    this.horizonPos = 85;
                    this.roadTop = 32;
                    this.updateTrackMarkers();
                    return;
                }
                case 20:
                case 30: {
                    return;
                }
                case 40: {
                    // Images are created only when null, so they survive between races unless
                    // releaseImages has cleared them.
                    if (this.pileImage == null) {
                        this.pileImage = Image.createImage("/pile.png");
                    }
                    return;
                }
                // This case has no return and falls into the next case, which returns.
                case 50: {
                    if (this.numbersImage == null) {
                        this.numbersImage = Image.createImage("/numbers.png");
                    }
                    this.scrollOffset = 0;
                    this.textDone = false;
                }
                case 60: {
                    return;
                }
                case 70: {
                    if (this.carImage == null) {
                        this.carImage = Image.createImage("/playercar.png");
                    }
                    return;
                }
                case 80: {
                    if (this.countdownImage == null) {
                        this.countdownImage = Image.createImage("/countdown.png");
                    }
                    if (this.speedBarImage == null) {
                        this.speedBarImage = Image.createImage("/speedbar.png");
                    }
                    if (this.dustImage == null) {
                        this.dustImage = Image.createImage("/dust.png");
                    }
                    return;
                }
                case 90: {
                    if (this.opponentImage == null) {
                        this.opponentImage = Image.createImage("/opponent.png");
                    }
                    return;
                }
                // Progress 100 is the last loadStep call before the state switches to RACE.
                case 100: {
                    SoundManager.stopCurrent();
                    SoundManager.playStart();
                    return;
                }
                default:
                    return;
            }
        } catch (Exception e) {
            return;
        }

    }

    private void onExit() {

    }

    /**
     * pileImage, numbersImage, trackIconImages and trackImage are not cleared here.
     */
    private void releaseImages() {
        this.countdownImage = null;
        this.opponentImage = null;
        this.speedBarImage = null;
        this.carImage = null;
        this.horizonImage = null;
        this.dustImage = null;
    }

    /**
     * Начинает загрузку перед переходом в состояние newState
     */
    public void setState(int newState) {
        // Only schedules the change: state becomes LOADING, and updateGame switches to nextState
        // once transitionPos passes 100.
        if (newState == RACE) {
            resumable = true;
            savePending = false;
        }
        // Acts on the state being left: leaving a menu (unless quitting) makes the canvas current
        // again in place of the List, and leaving INTRO drops the track picture, which the next
        // intro reloads.
        if (state == RACE_FINISHED) {
            this.onExit();
        } else if ((state == CHOOSE_TRACK || state == GAME_MENU) && !quitRequested) {
            Display.getDisplay(this.midlet).setCurrent(this);
        } else if (state == INTRO) {
            this.trackImage = null;
        }
        // Clearing lineCount and textDone makes the next screen rebuild its text with its own
        // width and font.
        this.scrolling = false;
        this.state = LOADING;
        this.textDone = false;
        this.lineCount = 0;
        this.nextState = newState;
        this.transitionPos = 0;
        this.stateTimer = 0;

    }

    /**
     Запускает игру.
     */
    public void startGame() {
        // Order: clear points and flags, schedule GAME_MENU loading, clear the quit request, then
        // let the parent start.
        this.points = 0; // обнуляем счётчик очков

        this.raceOver = false;
        this.resumable = false;
        SoundManager.playMenu();
        this.setState(GAME_MENU); // переходим в главное меню
        this.quitRequested = false; // сбрасываем запрос на выход
        super.startGame(); // вызываем метод из родительского класса

    }

    /** Загрузка и инициализация ресурсов **/
    /**
     Режет картинку на кадры одинаковой ширины.
     */
    private Image[] tileImages(Image src, int count, int tileWidth, int tileHeight) {
        // Cuts count frames laid side by side: frame i is drawn into a new mutable tileWidth ×
        // tileHeight image with the source shifted left by i × tileWidth, e.g. −32 for the third
        // 16-pixel frame.
        Image[] result = new Image[count];
        int offsetX = 0;
        int i = 0;
        while (i < count) {
            result[i] = Image.createImage(tileWidth, tileHeight);
            result[i].getGraphics().drawImage(src, offsetX, 0, Graphics.LEFT | Graphics.TOP);
            offsetX -= tileWidth;
            ++i;
        }
        return result;
    }

    /**
     Загружает изображение горизонта.
     */
    public Image horizonSlice(int x) {
        // The sheet holds three equal columns; x selects one by drawing the sheet shifted left by
        // x column widths. Any failure returns null.
        Image result = null;
        try {
            Image sourceImage = Image.createImage("/horizon.png");
            int w = sourceImage.getWidth() / 3;
            result = Image.createImage(w, sourceImage.getHeight());
            result.getGraphics().drawImage(sourceImage, -w * x, 0, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     Загружает иконки трасс.
     */
    public Image[] loadTrackIcons() throws IOException {
        // Four 16 × 16 frames; buildTrackMenu uses the first TRACK_COUNT of them.
        Image src = Image.createImage("/trackicons.png");
        return this.tileImages(src, 4, 16, 16);
    }

    /**
     * Загружает иконки трассы
     */
    private void loadIcons() {
        this.trackIconImages = null;
        try {
            this.trackIconImages = this.loadTrackIcons();
        } catch (Exception e) {
        }
    }

    /**
     * Проверяет, видим ли объект.
     */
    public boolean isVisible(int x, int y, int w, int h) {
        // True when the rectangle overlaps the 128 × 128 screen by at least one pixel.
        if (x < 128 && x + w > 0 && y < 128 && y + h > 0) {
            return true;
        }
        return false;
    }

    /**
     * заменяет первое вхождение подстроки
     */
    private static String replaceFirst(String s, String st, String news) {
        // Replaces only the first match and returns s unchanged when st is absent; used to put a
        // time or race number where "%d" stands.
        int i = s.indexOf(st);
        if (i >= 0) {
            return s.substring(0, i) + news + s.substring(i + st.length());
        }
        return s;
    }

    /**
     * бонус за время и место
     */
    public int timeBonus() {
        // 156000 minus the total race time in ms plus 2000 per place ahead of last, floored at 0.
        // Example: 2:30.50 in 3rd gives 156000 − 150500 + 17 × 2000 = 39500.
        int timeBonus = 0;
        int place = clampedPlace();
        timeBonus = 13 * 12 * 1000;
        timeBonus -= minutes * 60 * 1000 + seconds * 1000 + millis;
        timeBonus += (LAST_PLACE - place) * 2 * 1000;
        if (timeBonus < 0)
            timeBonus = 0;
        return timeBonus;
    }

    /**
     * очки за пройденный чемпионат
     */
    public int getScore() {
        // Non-zero only in championship mode once trackIndex has passed 3, which onKeyPressed sets
        // after the last results screen.
        int bonusScore = 0;
        if (this.gameMode != MODE_SINGLE && this.trackIndex > 3) {
            bonusScore = points;
        }
        return bonusScore;
    }

    /**
     * Освобождает тяжёлые ресурсы
     */
    private void releaseGraphics() {
        this.releaseImages();
    }

    /**
     * строит главное меню
     */
    private void buildGameMenu() {
        // Row order has to match commandAction: row 0 single race, row 1 championship. A failed
        // append is swallowed.
        this.menuList = new List(GameMIDlet.getExtraString(28), List.IMPLICIT);
        try {
            this.menuList.append(this.getText(7), null);
            this.menuList.append(this.getText(8), null);
        } catch (Exception e) {
        }
        this.menuList.addCommand(selectCommand);
        this.menuList.setCommandListener(this);
    }

    /**
     * строим листы с выбранными треками
     */
    private void buildTrackMenu() {
        // Icons are loaded again each time; if they failed, trackIconImages is null, the first
        // append throws and the catch leaves the list with no rows.
        this.menuList = new List(GameMIDlet.getExtraString(0), List.IMPLICIT);
        try {
            this.loadIcons();
            int i = 0;
            while (i < TRACK_COUNT) {
                // Image.createImage(Image) gives an immutable copy for the row icon; names come
                // from extra strings 1 to 3.
                this.menuList.append(" " + GameMIDlet.getExtraString(1 + i),
                        Image.createImage(this.trackIconImages[i]));
                ++i;
            }
        } catch (Exception e) {
        }
        this.menuList.addCommand(selectCommand);
        this.menuList.setCommandListener(this);
    }

    /**
     * возвращаем локализованный текст по ключу
     */
    public String getText(int key) {
        return GameMIDlet.getExtraString(key);
    }
    /* Методы паузы и возобновления */

    /**
     * ставим игру на паузу и останавливаем звук
     */
    public void pauseGame() {
        super.pauseGame(); // вызываем метод из родительского класса
        SoundManager.stopCurrent(); // останавливаем текущий звук
    }

    /**
     * возобновляем игру и отпускаем все кнопки управления
     */
    public void resumeGame() {
        // Input flags are cleared because key releases during the pause never reached
        // onKeyReleased.
        accelerate = false; // отпускаем кнопку ускорения
        brake = false; // отпускаем кнопку торможения
        steerRight = false; // отпускаем кнопку поворота вправо
        steerLeft = false; // отпускаем кнопку поворота влево
        // A pending save resumes the championship at the trackIndex and points loadRecord read.
        if (savePending) { // есть сохранённый чемпионат
            gameMode = MODE_CHAMPIONSHIP; // устанавливаем режим чемпионата
            raceOver = false;
            quitRequested = false; // сбрасываем запрос на выход

            resumable = true;
            savePending = false;
            setState(INTRO); // переходим к экрану трассы
        } else {
            // Otherwise the persistent parts of the screen are flagged for a full redraw, since
            // the top panel and HUD are normally drawn only when they change.
            this.needsBackground = true; // перерисовать верхнюю панель
            this.firstFrame = true; // перерисовать HUD
            this.titleDrawn = false; // сбрасываем отрисовку заголовка
        }
        super.resumeGame(); // вызываем метод из родительского класса

    }

    /**
     * Останавливает игру и освобождает изображения
     */
    public void stopGame() {
        // Keeps a pending save resumable, then drops images; loadStep creates them again before
        // the next race.
        if (savePending) {
            resumable = true;
        }
        SoundManager.stopCurrent(); // останавливаем текущий звук
        this.releaseImages(); // освобождаем изображения
        super.stopGame(); // вызываем метод из родительского класса
    }

    public void reset() {

    }

    /**
     * Ограничивает рисование верхней панелью
     */
    private void setTopClip(Graphics g) {
        // The screen is split at roadTop, HUD above and world below; each drawing routine picks
        // one of these two clips.
        g.setClip(0, 0, 128, this.roadTop);
    }

    /**
     * Ограничивает рисование областью под верхней панелью
     */
    private void setBottomClip(Graphics g) {
        g.setClip(0, this.roadTop, 128, 128 - this.roadTop);
    }

    /**
     * двигает частицы третьей трассы
     */
    private void updateRain(int dt) {
        // Particles move diagonally down-left by speed pixels per 48 ms, positions being in 1/128
        // pixel.
        int i = 0;
        while (i < 16) {
            int speed = this.rainSpeed[i];
            this.rainX[i] -= speed * 128 * dt / 48;
            this.rainY[i] += speed * 128 * dt / 48;
            // Faster particles fall further: the respawn line is the bottom row for speed 5 and
            // about row 102 for speed 3 (16384 − 3276). Leaving the left edge also respawns.
            if (this.rainY[i] > 128 * 128 - 128 * (5 - speed) * 128 / 10
                    || this.rainX[i] < 0) {
                this.rainX[i] = this.randomBelow(128 * 128);
                this.rainY[i] = (this.roadTop << 7) + this.randomBelow(128 - this.roadTop << 7);
                this.rainSpeed[i] = 3 + this.randomBelow(3);
            }
            ++i;
        }
    }

    /* Рулевое управление и столкновения */
    /**
     * Обрабатывает рулевое управление оппонентов.
     */
    private void steerCar(int dt, int c) {
        // AI for one opponent, in whole lateral units (−128..128) and whole segments: first a
        // straggler is moved near the player, then a steering direction is chosen.
        int lateral = this.carLateral[c] >> 7;
        int step = 128 * 8;
        int nearestLateral = 0;
        int segIndex = this.carPos[c] >> 7;
        boolean slideLeft = false;
        boolean slideRight = false;
        // Heading change to the next segment in 1/128 degree, folded to ±180 degrees so the 0/360
        // seam does not look like a hard turn.
        int curve = this.trackAngles[(segIndex + 1) % this.trackLength]
                - this.trackAngles[segIndex % this.trackLength];
        // Whole-segment gap to the player, folded into ±150 so a car just across the finish line
        // counts as close.
        int gap = this.carPos[c] - this.carPos[0] >> 7;

        if (curve > 90 * 128 * 2) {
            curve -= 128 * 360;
        }
        if (curve < -90 * 128 * 2) {
            curve += 128 * 360;
        }
        if (gap < -this.trackLength / 2) {
            gap += this.trackLength;
        }
        if (gap > this.trackLength / 2) {
            gap -= this.trackLength;
        }

        // соперник слишком далеко от игрока: переставляем его рядом
        boolean blocked;
        // An opponent more than 20 segments ahead or 8 behind is moved to 8 behind or 20 ahead of
        // the player with a random lateral spot, retried until the other opponent is not within 3
        // segments and 64 lateral units.
        if (gap > 20 || gap < -8) {
            blocked = true;
            while (blocked) {
                blocked = false;
                if (gap >= 20) {
                    this.carPos[c] = this.carPos[0] - 8 * 128;
                } else if (gap <= -8) {
                    this.carPos[c] = this.carPos[0] + 20 * 128;
                }
                this.carPos[c] = (this.carPos[c] + 128 * this.trackLength) % (128 * this.trackLength);
                // (random − 128) << 7 gives a lateral of −128..127 units.
                this.carLateral[c] = this.randomBelow(256) - 128 << 7;
                int e = 0;
                while (e < CAR_COUNT && !blocked) {
                    if (e != c && e != 0) {
                        int ai = this.carPos[c] - this.carPos[e] >> (7);
                        int j = this.carLateral[c] - this.carLateral[e] >> 7;
                        if (ai < 0) {
                            ai = -ai;
                        }
                        if (j < 0) {
                            j = -j;
                        }
                        if (ai < 3 && j < 64) {
                            blocked = true;
                        }
                    }
                    ++e;
                }
                // carOnLeft is set to the side the car now sits on, so adjustPlace does not count
                // the jump as a pass.
                if (!blocked) {
                    if (gap >= 20) {
                        this.carOnLeft[c] = true;
                    }
                    if (gap <= -8) {
                        this.carOnLeft[c] = false;
                    }

                }
            }
        }

        // Looks for the other car with the smallest carPos[c] − carPos[a] inside −128..1023, from
        // one segment on one side to eight on the other, and records its lateral offset.
        int a = 0;
        while (a < 3) {
            int distance = this.carPos[c] - this.carPos[a];

            if (a != c && distance < step && distance >= -128) {
                step = distance;
                nearestLateral = this.carLateral[a] - this.carLateral[c];
            }
            ++a;
        }

        // First match wins: past ±96 steer back; past −64 with a positive curve, or +64 with a
        // negative one, steer back; otherwise dodge the nearby car if its lateral offset is within
        // 9216 (72 units). Positive steering moves right, as for the player.
        if (lateral < -96) {
            slideLeft = true;
        } else if (lateral > 96) {
            slideRight = true;
        } else if (lateral < -64 && curve > 0) {
            slideLeft = true;
        } else if (lateral > 64 && curve < 0) {
            slideRight = true;
        } else if (step < 8 * 128) {
            // A car on the left (negative offset) makes this one steer right, and one on the right
            // or level makes it steer left.
            if (nearestLateral < 0) {
                if (nearestLateral >= -9216) slideLeft = true;
            } else if (nearestLateral <= 9216) {
                slideRight = true;
            }
        }
        // Steering changes by 1.2 per ms, e.g. 60 in a 50 ms tick; with no reason to steer it
        // eases back to 0 without overshooting, and updateCar clamps it to ±700.
        int e = 120 * dt / 100;
        if (slideLeft) {
            this.carSteer[c] += e;
        } else if (slideRight) {
            this.carSteer[c] -= e;
        } else if (this.carSteer[c] < 0) {
            this.carSteer[c] += e;
            if (this.carSteer[c] > 0) {
                this.carSteer[c] = 0;
            }
        } else if (this.carSteer[c] > 0) {
            this.carSteer[c] -= e;
            if (this.carSteer[c] < 0) {
                this.carSteer[c] = 0;
            }

        }
    }

    /** Обработка столкновений **/
    /**
     * расталкивает машину carIndex и машины с большим индексом
     * */
    private void resolveCollisions(int dt, int carIndex) {
        // Each pair is handled once, since car i is only compared with higher indices and
        // updateRace calls this for every car. Cars collide when within 64 lateral units and one
        // segment (128) along the track.
        int pos = this.carPos[carIndex];
        int lateral = this.carLateral[carIndex] >> 7;
        int a = carIndex + 1;
        while (a < CAR_COUNT) {
            if (carIndex != a) {
                int otherPos = this.carPos[a];
                int otherLateral = this.carLateral[a] >> 7;
                int lateralDiff = lateral - otherLateral;
                int distance = pos - otherPos;
                if (lateralDiff < 0) {
                    lateralDiff = -lateralDiff;
                }
                if (distance < 0) {
                    distance = -distance;
                }
                if (lateralDiff < 64 && distance < 128) {
                    // Last tick's positions, saved by updateCar before moving, tell how they met:
                    // 64 lateral units apart before means a side hit, a segment apart lengthwise
                    // means a nose-to-tail hit; both can apply at once.
                    int j = this.prevLateral[carIndex] - this.prevLateral[a] >> 7;
                    int k = this.carLastPos[carIndex] - this.carLastPos[a];
                    if (j < 0) {
                        j = -j;
                    }
                    if (k < 0) {
                        k = -k;
                    }
                    boolean c3a;
                    boolean c3b;
                    // c3b: carIndex was ahead last tick; c3a: a was ahead.
                    if (k < 128) {
                        c3a = false;
                        c3b = false;
                    } else if (this.carLastPos[carIndex] > this.carLastPos[a]) {
                        c3b = true;
                        c3a = false;
                    } else {
                        c3b = false;
                        c3a = true;
                    }
                    boolean c2a;
                    boolean c2b;
                    // The side of the lateral push is picked by which car was further back last
                    // tick: c2a (carIndex behind) moves carIndex toward lower lateral and a toward
                    // higher.
                    if (j < 64) {
                        c2a = false;
                        c2b = false;
                    } else if (this.carLastPos[carIndex] < this.carLastPos[a]) {
                        c2a = true;
                        c2b = false;
                    } else {
                        c2a = false;
                        c2b = true;
                    }
                    if (c2b || c2a) {
                        int collisionDiff = this.carLateral[carIndex] - this.carLateral[a];
                        if (collisionDiff < 0) {
                            collisionDiff = -collisionDiff;
                        }
                        // Each car moves by 64 units minus their current lateral gap, in opposite
                        // directions; e.g. a 40-unit gap gives a 24-unit move each. Slide speeds
                        // are then swapped.
                        int k2 = 64 * 128 - collisionDiff;
                        if (c2a) {
                            this.carLateral[carIndex] -= k2;
                            this.carLateral[a] += k2;
                        } else {
                            this.carLateral[carIndex] += k2;
                            this.carLateral[a] -= k2;
                        }
                        int l = this.carSlide[carIndex];
                        this.carSlide[carIndex] = this.carSlide[a];
                        this.carSlide[a] = l;
                        // If either car ends past a wall (±128 units), both are shifted by the
                        // same amount, keeping their separation while bringing that car back to
                        // the wall.
                        int n2 = 0;
                        while (n2 < 2) {
                            int n = n2 == 0 ? carIndex : a;
                            if (this.carLateral[n] > 128 * 128) {
                                int l2 = 128 * 128 - this.carLateral[n];
                                this.carLateral[a] += l2;
                                this.carLateral[carIndex] += l2;
                            }
                            if (this.carLateral[n] < -128 * 128) {
                                int l2 = -128 * 128 - this.carLateral[n];
                                this.carLateral[a] += l2;
                                this.carLateral[carIndex] += l2;
                            }
                            ++n2;
                        }
                    }
                    // The car that was behind last tick moves forward by one segment minus the
                    // current gap; it then gets half the front car's old speed and the front car
                    // the average, e.g. front 100 and rear 140 give 120 and 50.
                    if (c3b || c3a) {
                        int gap = this.carPos[carIndex] - this.carPos[a];
                        if (gap < 0) {
                            gap = -gap;
                        }
                        int push = 128 - gap;
                        if (c3b) {
                            this.carPos[a] += push;
                            int oldSpeed = this.carSpeed[carIndex];
                            this.carSpeed[carIndex] = this.carSpeed[a] + oldSpeed >> 1;
                            this.carSpeed[a] = oldSpeed / 2;
                        } else {
                            this.carPos[carIndex] += push;
                            int oldSpeed = this.carSpeed[carIndex];
                            this.carSpeed[carIndex] = this.carSpeed[a] / 2;
                            this.carSpeed[a] = this.carSpeed[a] + oldSpeed >> 1;
                        }
                    }
                    // A push can carry a car over the finish line, so the lap wrap and the
                    // player's lap count and message repeat here as in updateCar.
                    if (this.carPos[carIndex] >= this.trackLength * 128) {
                        if (carIndex == 0) {
                            if (this.laps[carIndex] >= 0) {
                                String lapText = this.getText(15);
                                String message = replaceFirst(lapText, "%d", this.formatTime(this.lapTime));
                                if (this.laps[carIndex] == 1) {
                                    message += "\n" + this.getText(16);
                                } else if (this.laps[carIndex] >= 2) {
                                    message += "\n" + this.getText(27);
                                }
                                this.showInfo(message, 5000);
                            }
                            this.lapTime = 0;
                            ++this.laps[carIndex];
                        }
                        this.carPos[carIndex] -= this.trackLength * 128;
                    }
                    if (this.carPos[a] >= this.trackLength * 128) {
                        if (a == 0) {
                            if (this.laps[a] >= 0) {
                                String lapText = this.getText(15);
                                String message = replaceFirst(lapText, "%d", this.formatTime(this.lapTime));
                                if (this.laps[a] == 1) {
                                    message += "\n" + this.getText(16);
                                } else if (this.laps[a] >= 2) {
                                    message += "\n" + this.getText(27);
                                }
                                this.showInfo(message, 5000);
                            }
                            this.lapTime = 0;
                            ++this.laps[a];
                        }
                        this.carPos[a] -= this.trackLength * 128;
                    }
                }
            }
            ++a;
        }
    }

    /**
     * показывает подсказку во время гонки, если прошлая уже скрыта
     */
    private void showInfo(String text, int timer) {
        // A new hint is dropped while one is showing; clearing textDone makes drawInfoText wrap
        // the new text on its next call.
        if (this.infoTimer == 0) {
            this.infoText = text;
            this.infoTimer = timer;
            this.textDone = false;
            System.out.println("showInfoText");
        }
    }

    /**
     * Indices 1 and 2 are the opponents; index 0 is the player.
     */
    private boolean isAiCar(int carIndex) {
        if (carIndex == 1 || carIndex == 2) {
            return true;
        }
        return false;
    }

    /** Обновление состояния автомобилей **/
    /**
     * Двигает машину, управляет игроком и соперниками, сбивает препятствия
     */
    private void updateCar(int dt, int carIndex) {
        // Per tick: save the old position, steer (AI via steerCar, player from keys), drift
        // sideways from the curve and slide, advance along the track, wrap laps, clamp to the
        // walls, change speed, and for the player spawn dust and knock over piles.
        int segIndex = (this.carPos[carIndex] >> 7) % trackLength;
        int prevSegIndex = (segIndex - 1 + trackLength) % trackLength;
        int nextSegIndex = (segIndex + 1) % trackLength;
        // Distance left to the end of the current segment, e.g. carPos = 276 × 128 + 30 gives
        // segment 276 and 98.
        int remainder = 128 - (this.carPos[carIndex] - (segIndex << 7));
        // Speed may reach 120% of carMaxSpeed, e.g. 21504 for the player's 17920.
        int maxSpeed = 120 * this.carMaxSpeed[carIndex] / 100;
        int c2 = 100;
        boolean colWall = false;
        int lateralInteger = this.carLateral[carIndex] >> 7;
        // Heading change from the previous segment into this one, folded into ±180 degrees.
        int curve = this.trackAngles[prevSegIndex] - this.trackAngles[segIndex];
        if (curve > 90 * 128 * 2) {
            curve -= 128 * 360;
        }
        if (curve < -90 * 128 * 2) {
            curve += 128 * 360;
        }
        // Saved before anything moves, so resolveCollisions can compare where each car was on the
        // previous tick.
        this.prevLateral[carIndex] = this.carLateral[carIndex];
        this.carLastPos[carIndex] = this.carPos[carIndex];
        if (carIndex != 0) { // если это не первая машина
            this.steerCar(dt, carIndex); // поворачиваем её
        }
        if (carIndex == 0) { // если это первая машина (игрок)
            // laps reaches 3 after three full laps following the first crossing; the stage check
            // makes the finish handling run once.
            if (this.laps[carIndex] > 2 && this.raceStage != FINISHED) {
                // если игрок проехал 3 круга
                SoundManager.playWin(); // звук финиша
                this.raceStage = FINISHED; // меняем стадию гонки на завершение
                this.phaseTimer = 0; // сбрасываем таймер
                this.points += this.timeBonus(); // добавляем очки за время
                this.raceOver = true;
                try {
                    // The save stores trackIndex + 1, so a continuing championship resumes on the
                    // next track; otherwise the flag is false and nothing is offered on restart.
                    championshipContinues =
                            gameMode == MODE_CHAMPIONSHIP && trackIndex < TRACK_COUNT; // если играем чемпионат и трек не последний
                    this.saveRecord("ChampionshipSave"); // сохраняем результаты
                } catch (Exception e) { // обрабатываем ошибки
                }
            }
            // Player steering changes by 1.2 per ms, doubled when turning against the current
            // direction, and only while moving; with no key held it eases back to 0.
            int steerRate = 120 * dt / 100; // вычисляем скорость изменения угла поворота
            if (this.steerLeft && this.carSpeed[carIndex] > 0) { // если нажата левая стрелка и машина едет
                if (this.carSteer[carIndex] > 0) { // если машина уже повёрнута направо
                    this.carSteer[carIndex] -= 2 * steerRate; // поворачиваем её налево
                } else { // иначе
                    this.carSteer[carIndex] -= steerRate; // поворачиваем её налево
                }
            } else if (this.steerRight && this.carSpeed[carIndex] > 0) { // если нажата правая стрелка и машина едет
                if (this.carSteer[carIndex] < 0) { // если машина уже повёрнута налево
                    this.carSteer[carIndex] += 2 * steerRate; // поворачиваем её направо
                } else { // иначе
                    this.carSteer[carIndex] += steerRate; // поворачиваем её направо
                }
            } else if (this.carSteer[carIndex] < 0) { // если машина повёрнута налево
                this.carSteer[carIndex] += steerRate; // поворачиваем её направо
                if (this.carSteer[carIndex] > 0) { // если угол станет направо
                    this.carSteer[carIndex] = 0; // убираем поворот
                }
            } else if (this.carSteer[carIndex] > 0) { // если машина повёрнута направо
                this.carSteer[carIndex] -= steerRate; // поворачиваем её налево
                if (this.carSteer[carIndex] < 0) { // если угол станет налево
                    this.carSteer[carIndex] = 0; // убираем поворот
                }
            }
        }
        // Steering is limited to ±700 for every car.
        if (this.carSteer[carIndex] < -10 * 7 * 10) { // если угол слишком большой налево
            this.carSteer[carIndex] = -10 * 7 * 10; // ограничиваем его
        }
        if (this.carSteer[carIndex] > 10 * 7 * 10) { // если угол слишком большой направо
            this.carSteer[carIndex] = 10 * 7 * 10; // ограничиваем его
        }
        // снос машины на повороте
        int pull = (this.sinFixed((curve + 46080) % 46080) * (this.carSpeed[carIndex] >> 7) >> 4) / 3 * dt >> 7;
        // pull, computed just above, is sideways drift from the segment's curve: sinFixed of the
        // heading change times speed in whole units, scaled by dt. Example: a 2.5° bend (−320) at
        // speed 140 and dt 50 gives roughly −800, about six lateral units. Opponents drift a third
        // as much.
        if (this.isAiCar(carIndex)) { // если это компьютерная машина
            pull /= 3; // уменьшаем снос в три раза
        }
        // Half the steering angle, read as 1/128 degree, sets the target lateral speed, scaled by
        // current speed, so a stopped car has target 0.
        int steerHalf = this.carSteer[carIndex] / 2; // вычисляем половину угла поворота
        this.carSlideLimit[carIndex] = ((this.sinFixed(steerHalf) * (this.carSpeed[carIndex] >> 7) >> 3) / 3); // целевая боковая скорость
        // Rate at which the slide approaches its target per ms; 8 instead of 11 on the raining
        // track gives less grip. Moving against the current slide direction uses double the rate,
        // and each branch clamps at the target.
        int slideRate = 11; // скорость изменения бокового движения
        if (this.raining) {
            slideRate = 8;
        }
        if (this.carSlide[carIndex] < this.carSlideLimit[carIndex]) { // если скольжение меньше предела
            if (this.carSlide[carIndex] < 0) { // если скольжение налево
                this.carSlide[carIndex] += 2 * slideRate * dt / 3; // увеличиваем скольжение направо
            } else { // иначе
                this.carSlide[carIndex] += slideRate * dt / 3; // увеличиваем скольжение направо
            }
            if (this.carSlide[carIndex] > this.carSlideLimit[carIndex]) { // если скольжение стало больше предела
                this.carSlide[carIndex] = this.carSlideLimit[carIndex]; // ограничиваем скольжение
            }
        }
        if (this.carSlide[carIndex] > this.carSlideLimit[carIndex]) { // если скольжение больше предела
            if (this.carSlide[carIndex] > 0) { // если скольжение направо
                this.carSlide[carIndex] -= 2 * slideRate * dt / 3; // уменьшаем скольжение налево
            } else { // иначе
                this.carSlide[carIndex] -= slideRate * dt / 3; // уменьшаем скольжение налево
            }
            if (this.carSlide[carIndex] < this.carSlideLimit[carIndex]) { // если скольжение стало меньше предела
                this.carSlide[carIndex] = this.carSlideLimit[carIndex]; // ограничиваем скольжение
            }
        }
        // Slide speed is integrated over dt and added to the curve drift before the car is moved.
        pull += this.carSlide[carIndex] * dt >> 7; // добавляем скольжение к сносу
        this.carLateral[carIndex] += pull; // сдвигаем машину поперёк дороги
        // Forward motion is speed scaled by the cosine of a third of the steering angle; 92160
        // (two turns) keeps the argument positive. Going straight at speed 140 with dt 50: about
        // 16384 >> 6 = 256, × 140 >> 7 = 280, / 3 = 93, × 50 >> 7 = 36 units, about 0.28 of a
        // segment.
        int forward = (this.cosFixed((-this.carSteer[carIndex] / 3 + 92160) % 46080) >> 6) * (this.carSpeed[carIndex] >> 7) >> 7; // продвижение вперёд
        forward = forward / 3 * dt >> 7;
        this.carPos[carIndex] += forward; // добавляем продвижение к позиции
        // Passing 300 × 128 counts a lap for the player: the message is text 15 with the lap time
        // in place of "%d", plus text 16 after the second lap or text 27 after later ones, and
        // lapTime restarts.
        if (this.carPos[carIndex] >= this.trackLength * 128) { // если машина проехала круг
            if (carIndex == 0) { // если это машина игрока
                if (this.laps[carIndex] >= 0) { // если круг начался
                    String lapText = this.getText(15);
                    String message = replaceFirst(lapText, "%d", this.formatTime(this.lapTime));
                    if (this.laps[carIndex] == 1) {
                        message += "\n" + this.getText(16);
                    } else if (this.laps[carIndex] >= 2) {
                        message += "\n" + this.getText(27);
                    }
                    this.showInfo(message, 5000);
                }
                this.lapTime = 0;
                ++this.laps[carIndex];
            }
            this.carPos[carIndex] -= this.trackLength * 128;
        }
        // At either wall the lateral is clamped, slide toward the wall is cancelled, and colWall
        // selects the slower speed rules below.
        if (this.carLateral[carIndex] > 128 * 128) {
            this.carLateral[carIndex] = 128 * 128;
            if (this.carSlide[carIndex] > 0) {
                this.carSlide[carIndex] = 0;
            }
            colWall = true;
        }
        if (this.carLateral[carIndex] < -128 * 128) {
            this.carLateral[carIndex] = -128 * 128;
            if (this.carSlide[carIndex] < 0) {
                this.carSlide[carIndex] = 0;
            }
            colWall = true;
        }
        // pull is reused as acceleration strength: 100 at rest falling to 10 at maxSpeed, e.g. 55
        // at half speed.
        pull = c2 - 9 * c2 * this.carSpeed[carIndex] / maxSpeed / 10;
        if (pull < 0) {
            pull = 0;
        }
        // Equals dt; deceleration below is 10 × dt per tick.
        int s4 = 120 * dt / 120;
        // Against a wall before the finish, speed falls to a quarter of maxSpeed and cannot climb
        // above it; braking, or any stage other than GO, slows further.
        if (colWall && this.laps[carIndex] < 3) {
            if (this.carSpeed[carIndex] > maxSpeed >> 2) {
                this.carSpeed[carIndex] -= s4 * 10;
                if (this.carSpeed[carIndex] < maxSpeed >> 2) {
                    this.carSpeed[carIndex] = maxSpeed >> 2;
                }
            } else if (this.brake && carIndex == 0 || this.raceStage != GO) {
                this.carSpeed[carIndex] -= s4 * 10;
            } else if (this.carSpeed[carIndex] < maxSpeed >> 2) {
                this.carSpeed[carIndex] += pull * s4 / 6 >> 1;
                if (this.carSpeed[carIndex] > maxSpeed >> 2) {
                    this.carSpeed[carIndex] = maxSpeed >> 2;
                }
            }
        } else if (this.brake && carIndex == 0 || this.raceStage == FINISHED) {
            this.carSpeed[carIndex] -= s4 * 10;
            if (this.carSpeed[carIndex] < 0) {
                this.carSpeed[carIndex] = 0;
            }
        } else if (this.carSpeed[carIndex] < maxSpeed) {
            this.carSpeed[carIndex] += pull * s4 / 6 >> 1;
            if (this.carSpeed[carIndex] > maxSpeed) {
                this.carSpeed[carIndex] = maxSpeed;
            }
        } else if (this.carSpeed[carIndex] > maxSpeed) {
            this.carSpeed[carIndex] -= s4 * 10;
            if (this.carSpeed[carIndex] < maxSpeed) {
                this.carSpeed[carIndex] = maxSpeed;
            }
        }
        // Guards the 300 / dt and 600 / dt divisions below.
        if (dt == 0) {
            dt = 1;
        }
        if (carIndex == 0) {
            int p1Speed = this.carSpeed[carIndex];
            if (p1Speed > 0) {
                // случайный клуб пыли из-под колёс
                boolean collided = false;
                if (this.raining) {
                    // One chance in 300 / dt (at least 2) on the raining track, 600 / dt (at least
                    // 3) otherwise, and only if the next slot is free; at dt 50 that is 1 in 6 or
                    // 1 in 12 per tick.
                    int collisionChance = 300 / dt;
                    if (collisionChance < 2) {
                        collisionChance = 2;
                    }
                    if (this.puffTimer[this.puffIndex] == 0
                            && this.randomBelow(collisionChance) == 0) {
                        collided = true;
                    }
                } else {
                    int collisionChance = 600 / dt;
                    if (collisionChance < 3) {
                        collisionChance = 3;
                    }
                    if (this.puffTimer[this.puffIndex] == 0
                            && this.randomBelow(collisionChance) == 0) {
                        collided = true;
                    }
                }
                if (collided) {
                    // Angles 270..449 folded to 270..359 and 0..89 put X on either side and Y
                    // never below zero, at a radius of a quarter of the car image height.
                    int random = 270 + this.randomBelow(180);
                    random = random % 360;
                    int sX = this.carImage.getHeight();
                    sX /= 4;
                    this.puffX[this.puffIndex] = sX * this.sin(random) >> 8;
                    this.puffY[this.puffIndex] = sX * this.cos(random) >> 8;
                    // A life of 1024 decays by 3 per ms in decayPuffs, about 340 ms; the three
                    // slots are reused in turn.
                    this.puffTimer[this.puffIndex] = 1024;
                    this.puffIndex = (this.puffIndex + 1) % 3;
                }
            }
            // сбиваем препятствия на пройденных сегментах
            int i = (nextSegIndex + 1) % this.trackLength;
            int k = 0;
            int s = carSegIndex[carIndex];
            while (s != i && k < 8) {
                int segmentType = this.segmentTypes[s];
                ++k;
                if (segmentType == 7 || segmentType == 8) {
                    // Pile lateral is −153 for type 7 and 150 for type 8, outside the ±128 the car
                    // is clamped to; a hit needs the car within 40 units.
                    int lateral = segmentType == 7 ? -153 : 150;
                    int diff = lateral - lateralInteger;
                    if (diff > -40 && diff < 40) {
                        // Launch speed from car speed in whole units at 100/120, e.g. 17920 gives
                        // 116.
                        int barInt = 100 * this.carSpeed[carIndex] / 120;
                        barInt >>= 7;
                        // The start point is the pile's projected screen position, kept in 1/32
                        // pixel.
                        this.pileX[this.pileIndex] = this.projectX(lateral << 3,
                                remainder << 3)
                                - this.pileWidth(0) / 2;
                        this.pileX[this.pileIndex] = this.pileX[this.pileIndex] << 5;
                        this.pileY[this.pileIndex] = this.projectY(remainder << 3)
                                - this.pileHeight(0);
                        this.pileY[this.pileIndex] = this.pileY[this.pileIndex] << 5;
                        // Launch angle is twice the lateral offset pushed 20 degrees further from
                        // 0, so even a dead-centre hit flies sideways.
                        int angle = diff << 1;
                        if (angle < 0) {
                            angle -= 20;
                        } else {
                            angle += 20;
                        }
                        // Vertical and sideways launch speeds from that angle, e.g. speed 116 at
                        // 20 degrees gives roughly 2600 upward.
                        this.pileVY[this.pileIndex] = barInt * this.cos(angle) * 6 >> 6;
                        this.pileVX[this.pileIndex] = barInt * this.sin(angle) * 6 >> 6;
                        this.pileFlying[this.pileIndex] = true;
                        this.pileIndex = (this.pileIndex + 1) % 3;
                        // The segment becomes plain, so the pile is neither hit nor drawn again
                        // this race, and the player loses 20% of its speed.
                        this.segmentTypes[s] = 0;
                        this.carSpeed[0] = 8 * this.carSpeed[0] / 10;
                    }
                }
                s = (s + 1) % this.trackLength;
            }
        }
        // The next tick's pile scan starts where this one stopped.
        this.carSegIndex[carIndex] = (nextSegIndex + 1) % this.trackLength;
        this.carNextSeg[carIndex] = (segIndex + 1) % this.trackLength;

    }

    /**
     * уменьшаем таймеры клубов пыли
     */
    private void decayPuffs(int dt) {
        int i = 0;
        while (i < 3) {
            // Timers fall by 3 per ms and stop at 0, which also frees the slot for a new puff in
            // updateCar.
            this.puffTimer[i] -= dt * 3;
            if (this.puffTimer[i] < 0) {
                this.puffTimer[i] = 0;
            }
            ++i;
        }
    }

    /**
     * двигает отлетевшие препятствия
     */
    private void updatePiles(int dt) {
        // Flying piles move in 1/32 pixel: each ms gravity lowers vertical speed by 4, and a pile
        // is dropped once that speed is below −700, about 825 ms after a 2600 launch.
        int i = 0;
        while (i < 3) {
            if (this.pileFlying[i]) {
                if (this.pileVY[i] < -700) {
                    this.pileFlying[i] = false;
                }
                // At dt 50 the factor is 400, so positions change by about a tenth of the speed
                // per tick; screen Y grows downward, hence the subtraction.
                this.pileX[i] += (128 * dt >> 4) * this.pileVX[i] >> 12;
                this.pileY[i] -= (128 * dt >> 4) * this.pileVY[i] >> 12;
                this.pileVY[i] -= dt << 2;
            }
            ++i;
        }
    }

    /**
     * преобразуем миллисекунды в строку (минуты:секунды:сотые)
     */
    private String formatTime(int timeMillis) {
        // Example: 83456 ms gives 1 min, 23 s, 45 hundredths, "1:23:45".
        int minutes = timeMillis / (60 * 1000);
        int remainingMillis = timeMillis - minutes * 60 * 1000;
        int seconds = remainingMillis / 1000;
        remainingMillis -= seconds * 1000;
        int millisTenths = remainingMillis / 10;

        String minutesStr = "" + minutes;
        String secondsStr = seconds < 10 ? "0" + seconds : "" + seconds;
        String millisStr = millisTenths < 10 ? "0" + millisTenths : "" + millisTenths;

        return minutesStr + ":" + secondsStr + ":" + millisStr;
    }

    /**
     * прибавляет время к часам гонки, не больше 99:59
     */
    private void updateTimer(int dt) {
        // Keeping the old values lets drawClock redraw only when the shown time changes.
        this.prevMinutes = this.minutes;
        this.prevSeconds = this.seconds;
        // lapTime runs separately and is reset at each lap crossing.
        this.lapTime += dt;
        this.millis += dt;
        int s = this.millis / 1000;
        this.millis -= s * 1000;
        this.seconds += s;
        int m = this.seconds / 60;
        this.seconds -= m * 60;
        this.minutes += m;
        // Beyond 99 minutes the shown time stays at 99:59 while millis keeps cycling.
        if (this.minutes > 99) {
            this.minutes = 99;
            this.seconds = 59;
        }
    }

    /** Текст **/
    /**
     * начинает новый текст в области заданного размера
     */
    public void beginText(Graphics g, int width, int height) {
        // Starts a text block with the font from g and visibleLines = height / fontHeight, so the
        // caller has to set the font (setTinyFont or setSmallFont) first.
        this.textDone = false;
        this.scrollOffset = 0;
        this.textFont = g.getFont();
        this.textWidth = width;
        this.textHeight = height;
        this.visibleLines = this.textHeight / this.fontHeight;
        this.lineCount = 0;
        // The buffer holds at most 80 lines and is shared by every screen.
        for (int i = 0; i < 80; i++) {
            this.lines[i] = null;
        }
    }

    /**
     * добавляет текст, разбивая его по переводам строки
     */
    public void appendText(String text, int color) {
        // Splits on "\n": an empty piece adds a blank line and every other piece is wrapped.
        // "A\n\nB" gives A, blank, B; a trailing newline adds one blank line; an empty string adds
        // nothing but still marks the text done.
        int end = 0;
        int start = 0;
        String separator = "\n";
        while (end < text.length()) {
            if ((end = text.indexOf(separator, start)) == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (start == end) {
                this.lines[this.lineCount] = "";
                this.lineColors[this.lineCount] = color;
                this.lineCount++;
            } else {
                this.wrapLine(line, color);
            }
            start = end + separator.length();
        }
        // textDone tells the draw routines to draw the buffer rather than rebuild it.
        this.textDone = true;
    }

    /**
     * переносит строку по словам в ширину области
     */
    public void wrapLine(String text, int color) {
        // Greedy word wrap: the candidate grows space by space while the text from start fits, and
        // when the next word will not fit the text up to the last good space becomes a line; a
        // word with no fitting break goes out alone even if wider. In a box wide enough for "aa"
        // only, "aa bb" gives "aa" and "bb".
        Font font = this.textFont;
        int lastBreak = -1;
        int start = 0;
        int searchFrom = 0;
        while (start < text.length()) {
            int space;
            if ((space = text.indexOf(' ', searchFrom)) == -1) {
                space = text.length();
            }
            String part = text.substring(start, space);
            int width;
            // The last word never extends the candidate here, so the final line is handled by the
            // branches below.
            if ((width = font.stringWidth(part)) <= this.textWidth && space != text.length()) {
                lastBreak = space;
                searchFrom = space + 1;
                continue;
            }
            if (start < lastBreak) {
                // At the end of the text the whole remainder is taken when it fits.
                if (space == text.length() && width <= this.textWidth) {
                    lastBreak = text.length();
                }
                String line = text.substring(start, lastBreak);
                this.lines[this.lineCount] = line;
                this.lineColors[this.lineCount] = color;
                this.lineCount++;
                searchFrom = start = lastBreak + 1;
                continue;
            }
            this.lines[this.lineCount] = part;
            this.lineColors[this.lineCount] = color;
            this.lineCount++;
            start = space;
        }
        // Clears stale lines past the new end before scrollMax is set.
        for (int i = this.lineCount; i < this.lines.length; i++) {
            this.lines[i] = null;
        }
        // scrollMax is 0 when everything fits, otherwise 1000 plus 1000 per line, e.g. 7000 for 6
        // lines, the ms advanceText needs to finish.
        if (this.visibleLines >= this.lineCount) {
            this.scrollMax = 0;
            return;
        }
        this.scrollMax = 1000 + 1000 * this.lineCount;
    }

    /**
     * рисует строки текста с учётом прокрутки
     */
    public void drawTextLines(Graphics g, int top, boolean alignTop) {
        // Short text is centred vertically unless alignTop; long text starts just below the box
        // and moves up with scrollOffset / scrollMax until the last line sits in the bottom row.
        Font font = this.textFont;
        int y = top;
        int height = font.getHeight();
        g.setFont(font);
        g.setClip(0, top, 128, this.textHeight);
        if (this.lineCount <= this.visibleLines) {
            if (!alignTop) {
                y += (this.textHeight - this.lineCount * height) / 2;
            }
        } else {
            int count = this.lineCount;
            int scroll = 0;
            if (this.scrollMax != 0) {
                // Example: 6 lines of 10 px halfway through give a scroll of 30 px.
                scroll = height * count * this.scrollOffset / this.scrollMax;
            }
            y = y - scroll + height * this.visibleLines;
        }
        for (int i = 0; i < this.lineCount; i++) {
            // Only lines overlapping the box are drawn; the clip set above trims the partial ones.
            if (y + height > top && y < top + this.textHeight) {
                this.drawCenteredText(g, this.lines[i], y, this.lineColors[i]);
            }
            y += height;
        }
    }

    /**
     * сдвигает прокрутку текста
     */
    public void advanceText(int dt) {
        // scrollOffset is in ms, so scrolling runs in real time and stops at scrollMax;
        // onKeyPressed can jump straight to the end.
        if (this.scrollOffset < this.scrollMax) {
            this.scrolling = true;
            this.scrollOffset += dt;
            if (this.scrollOffset > this.scrollMax) {
                this.scrollOffset = this.scrollMax;
            }
        }
    }

    /**
     * загружает картинку текущей трассы
     */
    private void loadTrackImage() {
        try {
            // File name follows trackIndex, e.g. /track2.png; a failure leaves trackImage null.
            this.trackImage = Image.createImage("/track" + this.trackIndex + ".png");
        } catch (Exception e) {
        }
    }

    /**
     * меняет место игрока, когда соперник обгоняет или отстаёт,
     * и подстраивает скорость соперников
     */
    private void adjustPlace(int car) {
        // place counts pass events rather than ordering cars: an opponent counted as behind that
        // is now ahead costs a place, one counted as ahead that falls behind gains a place, and
        // steerCar's relocation keeps the flag in step so jumps do not count. Nothing changes
        // after the player's third lap.
        if (this.laps[0] < 3) {
            int diff;
            // Segment gap folded into ±150 so cars across the finish line compare correctly.
            if ((diff = this.carPos[car] - this.carPos[0] >> 7) < -this.trackLength / 2) {
                diff += this.trackLength;
            }
            if (diff > this.trackLength / 2) {
                diff -= this.trackLength;
            }
            if (diff > 0 && this.carOnLeft[car]) {
                if (this.laps[0] < 3) {
                    if (this.place < LAST_PLACE) {
                        // A lost place, when place was better than last, raises both opponents'
                        // limits by 256 (2 whole units); a gained place, when place was worse than
                        // first, lowers them by the same.
                        this.carMaxSpeed[1] += 256;
                        this.carMaxSpeed[2] += 256;
                    }
                    this.place++;
                }
                this.carOnLeft[car] = false;
            }
            if (diff < 0 && !this.carOnLeft[car]) {
                if (this.place > FIRST_PLACE) {
                    SoundManager.playPass();
                }
                if (this.laps[0] < 3) {
                    if (this.place > FIRST_PLACE) {
                        this.carMaxSpeed[1] -= 256;
                        this.carMaxSpeed[2] -= 256;
                    }
                    this.place--;
                }
                this.carOnLeft[car] = true;
            }
        }
    }

    /** Обновление состояния игры **/
    /**
     * скорость и позиция всех машин
     **/
    private void updateRace(int dt) {
        // Order per tick: hint timer, flying piles, each car's move followed by its place check,
        // the collision pass, puff timers, clock, countdown and phase timer, rain, then the finish
        // check.
        int baseSpeed = this.carSpeed[0] >> 7;
        int f = 2 * baseSpeed * (dt / 3) >> 7;

        if (this.infoTimer > 0) {
            this.infoTimer -= dt;
            if (this.infoTimer < 0) {
                this.infoTimer = 0;
            }
        }
        // Piles move before cars, so a pile launched this tick starts moving on the next one.
        this.updatePiles(dt);
        int d = 0;
        while (d < 3) {
            this.updateCar(dt, d);
            if (this.isAiCar(d)) {
                this.adjustPlace(d);
            }
            ++d;
        }
        // Collisions are resolved only after all three cars have moved, so each pair compares
        // positions from the same tick.
        d = 0;
        while (d < 3) {
            this.resolveCollisions(dt, d);
            ++d;
        }
        this.decayPuffs(dt);
        // The race clock runs only during GO, not in the countdown or after the finish.
        if (this.raceStage == GO) {
            this.updateTimer(dt);
        }
        // The countdown lasts until phaseTimer passes 5 × 800 = 4000 ms; the timer then restarts
        // from 0 for GO.
        if (this.raceStage == COUNTDOWN) {
            if (this.phaseTimer > 5 * 800) {
                this.raceStage = GO;
                this.phaseTimer = 0;
            }
        }
        // phaseTimer stops growing at 16000 ms, above every threshold that reads it.
        if (this.phaseTimer < 20 * 800) {
            this.phaseTimer += dt;
        }
        if (this.raining) {
            this.updateRain(dt);
        }
        // Results load once the player has finished, at least 5 s have passed and the car has
        // stopped; place 3 or better (LAST_PLACE − 17) calls playFinish, worse calls playLoss.
        if (this.raceStage == FINISHED && this.phaseTimer > 5000
                && this.carSpeed[0] == 0) {
            SoundManager.stopCurrent();
            if (this.place <= (LAST_PLACE - 17)) {
                SoundManager.playFinish();
            } else {
                SoundManager.playLoss();
            }
            this.setState(RACE_FINISHED);
        }
    }

    /**
     * обновление игры в зависимости от состояния
     **/
    public synchronized void updateGame(int dt, int n) {
        // frameTick cycles over 1000 ms for blinking and animTick over 6000 ms for the results
        // banner; stateTimer stops at 20000 ms.
        this.frameTick = (this.frameTick + dt) % 1000;
        this.animTick = (this.animTick + dt) % (6 * 1000);
        if (this.stateTimer < 5 * 4 * 1000) {
            this.stateTimer += dt;
        }
        switch (this.state) {
            case LOADING: {
                // Non-race targets advance 20 per tick and finish on the sixth (0, 20 … 100, then
                // 120); one-off work runs while transitionPos is 0. The intro picture is loaded on
                // every loading tick.
                if (this.nextState == INTRO) {
                    this.loadTrackImage();
                    this.titleDrawn = false;
                } else if (this.nextState == RACE_FINISHED) {
                    if (this.transitionPos == 0) {
                        this.releaseGraphics();
                    }
                } else if (this.nextState == CHOOSE_TRACK) {
                    if (this.transitionPos == 0) {
                        this.buildTrackMenu();
                    }
                } else if (this.nextState == GAME_MENU) {
                    if (this.transitionPos == 0) {
                        this.buildGameMenu();
                    }
                } else if (this.nextState == RACE) {
                    // Race loading calls loadStep at 0, 5 … 100 and finishes after 21 ticks.
                    this.loadStep(this.transitionPos);
                    this.transitionPos += 5;
                }
                if (this.nextState != RACE) {
                    this.transitionPos += 20;
                }
                // Switching clears textDone so the new screen builds its text on its first draw.
                if (this.transitionPos > 100) {
                    this.transitionPos = 100;
                    this.stateTimer = 0;
                    this.state = this.nextState;
                    this.textDone = false;
                    return;
                }
                break;
            }
            case INTRO: {
                this.updateIntro(dt);
                return;
            }
            case RACE: {
                this.updateRace(dt);
                break;
            }
            case RACE_FINISHED: {
                // Results text scrolls only after drawResults has built it.
                if (this.textDone) {
                    this.advanceText(dt);
                    return;
                }
                break;
            }
        }
    }

    /**
     * прокрутка текста на экране трассы и автостарт гонки
     */
    public void updateIntro(int dt) {
        // While text is still scrolling stateTimer is held at 0, so the race starts 6 s after
        // scrolling ends, or 6 s after the intro began when nothing needs to scroll.
        if (this.textDone) {
            this.advanceText(dt);
            if (this.scrollOffset < this.scrollMax) {
                this.stateTimer = 0;
            }
            if (this.stateTimer > 6 * 1000) {
                this.setState(RACE);
            }
        }
    }

    /** Методы отрисовки **/
    /**
     * цвет верхней панели для текущей трассы
     */
    public void setSkyColor(Graphics g) {
        // Top-panel colours per track; each equals the colour drawSky's gradient has at k = 0, and
        // drawNumber and drawLap erase with it before drawing.
        boolean isFirstTrack = this.trackIndex == 1;

        if (isFirstTrack) {
            g.setColor(0x10, 0x5c, 0xfc);
        } else if (this.trackIndex == 2) {
            g.setColor(0x92, 0x47, 0x59);
        } else {
            g.setColor(0x01, 0x38, 0x60);

        }
    }

    /**
     * рисуем горизонт и небо
     */
    public void drawSky(Graphics g) {
        // Draws the horizon strip with its bottom at horizonPos, cropped where the road's far edge
        // (horizonY) rises above it, then the sky gradient above that, then the top panel once.
        int i = this.horizonImage.getHeight();
        int l = i;
        // l is the visible strip height; when the road's far edge is above horizonPos the road
        // covers the strip's lower part.
        if (this.horizonPos > this.horizonY) {
            l -= this.horizonPos - this.horizonY;
        }
        if (l > 0) {
            g.setClip(0, 0, 128, 128);
            g.clipRect(0, this.horizonPos - i, 128, l);
            // Tiles the strip from horizonShift with one extra copy to its left, so any shift from
            // 0 to the image width leaves no gap.
            g.drawImage(this.horizonImage, this.horizonShift - this.horizonImage.getWidth(), this.horizonPos - i, Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.horizonImage, this.horizonShift, this.horizonPos - i, Graphics.LEFT | Graphics.TOP);
            int lx = this.horizonShift + this.horizonImage.getWidth();
            while (lx < 128) {
                g.drawImage(this.horizonImage, lx, this.horizonPos - i, Graphics.LEFT | Graphics.TOP);
                lx += this.horizonImage.getWidth();
            }
        }
        // j is the gradient span from roadTop to the top of the horizon strip; start is the road
        // top or the strip top, whichever is higher on screen.
        int j = this.horizonPos - i - this.roadTop;
        int start;
        if (this.horizonY < this.horizonPos - i) {
            start = this.horizonY - this.roadTop;
        } else {
            start = this.horizonPos - i - this.roadTop;
        }
        this.setBottomClip(g);
        // 3-pixel bands from start up to the panel, the colour channels varying with k / j; on
        // track 1 green runs from 92 at the panel edge toward 192 at the horizon.
        int k = start;
        while (k >= 0) {
            int skyRed;
            int skyGreen;
            int skyBlue;
            if (this.trackIndex == 1) { // если это первое небо
                skyRed = 16;
                skyGreen = 92 + 100 * k / j; // вычисляем зелёный компонент цвета неба
                skyBlue = 252;
            } else if (this.trackIndex == 2) { // если это второе небо
                skyRed = 146 + 100 * k / j; // вычисляем красный компонент цвета неба
                skyGreen = 71 + 100 * k / j; // вычисляем зелёный компонент цвета неба
                skyBlue = 89;
            } else { // если это третье небо
                skyRed = 1;
                skyGreen = 56 + 40 * k / j; // вычисляем зелёный компонент цвета неба
                skyBlue = 96 + 50 * k / j; // вычисляем синий компонент цвета неба
            }
            g.setColor(skyRed, skyGreen, skyBlue); // устанавливаем цвет неба
            g.fillRect(0, this.roadTop + k - 2, 128, 3); // закрашиваем полосу неба
            k -= 3; // уменьшаем k
        }
        // The top panel is filled only when flagged, so HUD parts drawn there persist between
        // frames.
        if (this.needsBackground) { // если необходимо нарисовать фон панели
            this.setTopClip(g);
            this.setSkyColor(g);
            g.fillRect(0, 0, 128, this.roadTop);
            this.needsBackground = false;
        }
    }

    /**
     * треугольник, сужающийся слева направо
     */
    public void fillLeftWedge(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Triangle with its full height at x1 narrowing to a point at x3: each column's height
        // shrinks linearly from y2 − y1 to 0, centred on the middle of y1..y2.
        int w = x3 - x1; // вычисляем ширину
        int h = y2 - y1; // вычисляем высоту
        int cy = (y1 + y2) / 2; // вычисляем центр по y
        for (int i = x1; i <= x3; i++) { // цикл по x
            int half = (w - (i - x1)) * h / w / 2; // половина высоты столбца
            int top = cy - half;
            g.fillRect(i, top, 1, cy + half - top);
        }
    }

    /**
     * треугольник, расширяющийся слева направо
     */
    public void fillRightWedge(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Mirror of fillLeftWedge: column height grows from 0 at x1 to y2 − y1 at x3.
        int w = x3 - x1; // вычисляем ширину
        int h = y2 - y1; // вычисляем высоту
        int cy = (y1 + y2) / 2; // вычисляем центр по y
        for (int i = x1; i <= x3; i++) { // цикл по x
            int half = (i - x1) * h / w / 2; // половина высоты столбца
            int top = cy - half;
            g.fillRect(i, top, 1, cy + half - top);
        }
    }

    /**
     * трапеция горизонтальными полосами заданной высоты
     */
    public void drawRoadStrip(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int bandHeight) {
        // Trapezoid from edge x1..x2 at y1 to edge x3..x4 at y3, filled in horizontal bands whose
        // edges are interpolated at each band's lower boundary; zero height draws nothing, so the
        // divisions by h are never reached.
        int h = y3 - y1;
        int by1 = y1;
        int by2 = y3;
        if (bandHeight > by2 - by1) {
            bandHeight = by2 - by1;
        }
        for (int by = by1; by < by2; by += bandHeight) {
            int yp = by + bandHeight - y1;
            int xl = (h - yp) * x1 / h + yp * x3 / h;
            int xr = (h - yp) * x2 / h + yp * x4 / h;
            int w = xr - xl;
            g.fillRect(xl, by, w, bandHeight);
        }
    }

    /**
     * запоминает координаты сегмента дороги
     */
    public void setShape(int segNumber, int p1x, int p1y, int p2x, int p2y,
                         int p3x, int p3y, int p4x, int p4y, int segColor, int w1, int w2) {
        // Eleven ints per slice: four corners, the track segment index (used for colour), then the
        // far and near lifts; drawShape reads them back in the same order.
        this.shapeData[segNumber * 11 + 0] = p1x;
        this.shapeData[segNumber * 11 + 1] = p1y;
        this.shapeData[segNumber * 11 + 2] = p2x;
        this.shapeData[segNumber * 11 + 3] = p2y;
        this.shapeData[segNumber * 11 + 4] = p3x;
        this.shapeData[segNumber * 11 + 5] = p3y;
        this.shapeData[segNumber * 11 + 6] = p4x;
        this.shapeData[segNumber * 11 + 7] = p4y;
        this.shapeData[segNumber * 11 + 8] = segColor;
        this.shapeData[segNumber * 11 + 9] = w1;
        this.shapeData[segNumber * 11 + 10] = w2;
    }

    /**
     * цвет бордюра: красный или белый
     */
    public void setKerbColor(Graphics g, int color, int stripe) {
        // stripe 0 gives red, otherwise grey; color (0..64 from drawRoadSlice) brightens nearer
        // slices, so 191 + 64 reaches 255.
        int r = 0;
        int gr = 0;
        int b = 0;
        if (stripe == 0) {
            r = 128 + color;
            gr = 0;
            b = 0;
        } else {
            r = 191 + color;
            gr = 191 + color;
            b = 191 + color;
        }
        g.setColor(r, gr, b);
    }

    /** Отрисовка дороги **/
    /**
     * рисует сохранённый сегмент дороги
     */
    public void drawShape(Graphics g, int segIndex) {
        // drawWorld calls this after drawSky, far to near, so nearer road covers farther road and
        // the horizon.
        this.drawRoadSlice(g, this.shapeData[segIndex * 11 + 0],
                this.shapeData[segIndex * 11 + 1],
                this.shapeData[segIndex * 11 + 2],
                this.shapeData[segIndex * 11 + 3],
                this.shapeData[segIndex * 11 + 4],
                this.shapeData[segIndex * 11 + 5],
                this.shapeData[segIndex * 11 + 6],
                this.shapeData[segIndex * 11 + 7],
                this.shapeData[segIndex * 11 + 8],
                this.shapeData[segIndex * 11 + 9],
                this.shapeData[segIndex * 11 + 10]);
    }

    /**
     * цвет полотна дороги
     */
    public void setRoadColor(Graphics g, int shadowColor, int stripe) {
        // stripe 0 is grey at 90% brightness, stripe 1 full brightness with green at 95%; slices
        // alternate by segment parity.
        int r = 0;
        int gr = 0;
        int b = 0;
        if (stripe == 0) {
            r = 9 * shadowColor / 10;
            gr = 9 * shadowColor / 10;
            b = 9 * shadowColor / 10;
        } else {
            r = shadowColor;
            gr = 95 * shadowColor / 100;
            b = shadowColor;
        }
        g.setColor(r, gr, b);
    }

    /**
     * Рисуем сегмент дороги с бордюрами.
     */
    public void drawRoadSlice(Graphics g, int p1x, int p1y, int p2x, int p2y,
                              int p3x, int p3y, int p4x, int p4y, int segColor, int w1, int w2) {
        // A slice is drawn as two rectangles, the upper half spanning the wider of the far edge
        // and the edges' midpoint and the lower half the wider of the near edge and that midpoint,
        // plus kerb strips on both sides; the far edge is raised by w1 and the near edge by w2.
        this.setBottomClip(g);
        int z1 = 128 - this.horizonPos;
        // Kerb widths at the far and near edges grow with distance below the horizon: 2 at the
        // horizon and, with horizonPos 85, 23 at the bottom row.
        int z2 = 128 * (p1y - this.horizonPos) / (128 - this.horizonPos) / 6 + 2;
        int z3 = 128 * (p3y - this.horizonPos) / (128 - this.horizonPos) / 6 + 2;
        // Brightness 0..64 by nearness, e.g. 31 for a near edge at row 106 with horizonPos 85.
        int z4 = 64 * (p3y - this.horizonPos) / z1;
        int topY = p1y - w1;
        int topY2 = p2y - w1;
        int bottomY = p3y - w2;
        int bottomY2 = p4y - w2;
        if (z4 < 0) {
            z4 = 0;
        }
        if (z4 > 64) {
            z4 = 64;
        }
        int color2;
        // segColor is the track segment index; segment 0, the finish line, gets a lighter road.
        if (segColor == 0) {
            color2 = z4 + 32;
        } else {
            color2 = z4 + 48;
        }
        this.setRoadColor(g, color2, segColor % 2);
        int kerbWidth = (bottomY - topY) / 2;
        int x1 = (p3x + p1x) / 2;
        int x2 = (p2x + p4x) / 2;
        int kerbX = x1;
        if (p1x < x1) {
            kerbX = p1x;
        }
        int kerbW = x2;
        if (p2x > x2) {
            kerbW = p2x;
        }
        g.fillRect(kerbX, topY, kerbW - kerbX, kerbWidth);
        kerbX = x1;
        if (p3x < x1) {
            kerbX = p3x;
        }
        kerbW = x2;
        if (p4x > x2) {
            kerbW = p4x;
        }
        g.fillRect(kerbX, topY + kerbWidth, kerbW - kerbX, bottomY - topY - kerbWidth);
        int bumpSize = 1;
        // Heading change into this segment: within ±32 (a quarter degree) the kerbs stay grey; on
        // bends they alternate red and grey by parity.
        int k = this.trackAngles[(segColor + this.trackLength - 1) % this.trackLength]
                - this.trackAngles[segColor];
        if (k > 23040) {
            k -= 46080;
        } else if (k < -23040) {
            k += 46080;
        }
        int c2;
        if (k >= -32 && k <= 32) {
            c2 = 1;
        } else {
            c2 = segColor % 2;
        }
        this.setKerbColor(g, z4, c2);
        // Kerb strips sit just outside each road edge, drawn one pixel row per band.
        this.drawRoadStrip(g, p1x - z2 + 1, topY, p1x + 1, topY, p3x - z3 + 1, bottomY, p3x + 1, bottomY,
                bumpSize);
        this.setKerbColor(g, z4, c2);
        this.drawRoadStrip(g, p2x - 1, topY, p2x + z2 - 1, topY, p4x - 1, bottomY, p4x + z3 - 1, bottomY,
                bumpSize);

    }

    /**
     * ширина кадра пыли
     */
    private int puffWidth(int t) {
        // Dust sheet frames: 0 and 1 for the normal puff's two stages, 2 and 3 for the track-three
        // variant.
        if (t == 0) {
            return 1 * 12;
        }
        if (t == 1) {
            return 1 * 12;
        }
        if (t == 2) {
            return 2 * 10;
        }
        return 1 * 12;
    }

    /**
     * высота кадра пыли
     */
    private int puffHeight(int t) {
        if (t == 0) {
            return 1 * 10;
        }
        if (t == 1) {
            return 1 * 12;
        }
        if (t == 2) {
            return 3 * 5;
        }
        return 1 * 10;
    }

    /**
     * смещение кадра пыли в картинке
     */
    private int puffOffset(int t) {
        // A frame's x-offset is the sum of earlier widths, e.g. frame 2 starts at 24.
        int offset = 0;
        int i = 0;
        while (i < t) {
            offset += this.puffWidth(i);
            ++i;
        }
        return offset;
    }

    /**
     * количество размеров препятствий
     */
    private int pileTypeCount() {
        // Roadside piles use five sizes, frames 2 to 6; frames 0 and 1 are for flying piles.
        return 5;
    }

    /**
     * ширина кадра препятствия
     */
    private int pileWidth(int t) {
        // Frames sit left to right in the pile sheet in this order, so pileOffset depends on these
        // widths.
        if (t == 0) {
            return 4 * 4;
        }
        if (t == 1) {
            return 4 * 4;
        }
        if (t == 2) {
            return 3 * 4;
        }
        if (t == 3) {
            return 9;
        }
        if (t == 4) {
            return 2 * 4;
        }
        if (t == 5) {
            return 6;
        }
        return 7;
    }

    /**
     * высота кадра препятствия
     */
    private int pileHeight(int t) {
        if (t == 0) {
            return 14;
        }
        if (t == 1) {
            return 14;
        }
        if (t == 2) {
            return 14;
        }
        if (t == 3) {
            return 11;
        }
        if (t == 4) {
            return 9;
        }
        if (t == 5) {
            return 7;
        }
        return 5;
    }

    /**
     * смещение кадра препятствия в картинке
     */
    private int pileOffset(int t) {
        // e.g. frame 3 starts at 16 + 16 + 12 = 44.
        int offset = 0;
        int i = 0;
        while (i < t) {
            offset += this.pileWidth(i);
            ++i;
        }
        return offset;
    }

    /**
     * ширина кадра обратного отсчёта
     */
    private int countdownWidth(int t) {
        // Frame 0 is the 29-pixel frame shown in the first second of GO; frames 3, 2 and 1 are
        // shown in that order during the countdown.
        if (t == 0) {
            return 29;
        }
        if (t == 1) {
            return 7;
        }
        if (t == 2) {
            return 9;
        }
        return 8;
    }

    /**
     * высота кадра обратного отсчёта
     */
    private int countdownHeight(int t) {
        if (t == 0) {
            return 3 * 5;
        }
        if (t == 1) {
            return 3 * 5;
        }
        if (t == 2) {
            return 13;
        }
        return 12;
    }

    /**
     * смещение кадра обратного отсчёта в картинке
     */
    private int countdownOffset(int t) {
        // Offset for frame 3 is 29 + 7 + 9 = 45; the i < 3 bound never cuts a valid frame.
        int offset = 0;
        int i = 0;
        while (i < t && i < 3) {
            offset += this.countdownWidth(i);
            ++i;
        }
        return offset;
    }

    /**
     * рисует кадр препятствия
     */
    public void drawPileSprite(Graphics g, int x, int y, int t) {
        // Draws one frame by clipping a window and drawing the whole sheet shifted left by the
        // frame's offset; sprites fully off screen are skipped.
        int offset = this.pileOffset(t);
        int w = this.pileWidth(t);
        int h = this.pileHeight(t);
        if (this.isVisible(x, y, w, h)) {
            this.setBottomClip(g);
            g.clipRect(x, y, w, h);
            g.drawImage(this.pileImage, x - offset, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * рисует отлетевшие препятствия
     */
    public void drawFlyingPiles(Graphics g) {
        int i = 0;
        while (i < 3) {
            if (this.pileFlying[i]) {
                int t = 0;
                // Frame 1 for piles flying left, frame 0 otherwise.
                if (this.pileVX[i] < 0) {
                    t = 1;
                }
                // projectX of the player's own lateral returns exactly 64, so x equals the stored
                // launch X in pixels and flying piles do not follow later steering.
                int x = 64 + (this.pileX[i] >> 5)
                        - this.projectX(this.carLateral[0] >> 4, 0);
                this.drawPileSprite(g, x, this.pileY[i] >> 5, t);
            }
            ++i;
        }
    }

    /**
     * рисуем объект у дороги на сегменте
     */
    public void drawRoadObject(Graphics g, int x1, int x2, int y, int type, int lift) {
        // shade rises from 0 at the horizon to 128 halfway down the road and stays there,
        // lightening objects as they approach.
        int depthRange = 128 - this.horizonPos;
        int depthRange2 = 128 - this.horizonPos;
        int full = 128;
        int depth = y - this.horizonPos;
        this.setBottomClip(g);
        int shade;
        if (y - this.horizonPos < depthRange >> 1) {
            shade = 128 * (y - this.horizonPos) / (depthRange >> 1);
        } else {
            shade = 128;
        }
        // Types 4 and 1 draw posts and bars a fifth of the road width outside each edge, sized by
        // depth, with the base raised by lift.
        if (type == 4) {
            int size = full / 8 + 3 * full * depth / depthRange2 / 5;
            int span = x2 - x1;
            int left = x1 - span / 5;
            int right = x2 + span / 5;
            g.setColor(64 + shade, 64 + shade, 64 + shade);
            g.fillRect(left - size / 11, y - size - lift, size / 11, size);
            g.fillRect(left, y - size - lift + size / 11, (right - left) / 4, size / 11);
            this.setBottomClip(g);
            g.setColor(64 + shade, 64 + shade, 64 + shade);
            g.fillRect(right, y - size - lift, size / 11, size);
            g.fillRect(right - (right - left) / 4, y - size - lift + size / 11, (right - left) / 4, size / 11);
            return;
        }
        if (type == 1) {
            int span = x2 - x1;
            int left = x1 - span / 5;
            int right = x2 + span / 5;
            this.setBottomClip(g);
            int size = full / 10 + 3 * full * depth / depthRange2 / 5;
            int barY = y - size + size / 5;
            g.setColor(64 + shade, 64 + shade, 64 + shade);
            g.fillRect(left - size / 8, y - size - lift, size / 8, size);
            g.fillRect(right, y - size - lift, size / 8, size);
            g.fillRect(left, barY - size / 10 - lift, right - left, size / 10);
            return;
        }
        // Type 9: two posts, a crossbar, and a yellow panel over the middle two thirds.
        if (type == 9) {
            // стартовая арка
            int span = x2 - x1;
            int left = x1 - span / 5;
            int right = x2 + span / 5;
            this.setBottomClip(g);
            int size = full / 10 + 3 * full * depth / depthRange2 / 5;
            g.setColor(159 + (shade >> 1), 159 + (shade >> 1), 159 + (shade >> 1));
            g.fillRect(left - size / 7, y - size - lift, size / 7, size);
            g.fillRect(right, y - size - lift, size / 7, size);
            g.fillRect(left, y - size - lift, right - left, size / 9);
            g.setColor(191 + (shade >> 1), 191 + (shade >> 1), 32 + (shade >> 2));
            g.fillRect(left + (right - left) / 6, y - size - lift - size / 20, 4 * (right - left) / 6, size / 6);
            return;
        }
        // Type 5 sits left of the left edge; size grows from 5 at the horizon to 17 at the bottom
        // row (5 + 128 / 10).
        if (type == 5) {
            // знак поворота слева
            this.setBottomClip(g);
            int size = 5 + depth * 128 / depthRange2 / 10;
            int arrowX = x1 - 8 * size / 10 - size;
            int arrowY = y - 9 * size / 10;
            g.setColor(127 + shade, 110 + shade, shade / 2);
            g.fillRect(x1 - (size << 1), y - size - lift, size, size);
            g.setColor(0, 0, 0);
            g.drawRect(x1 - (size << 1) - 1, y - size - lift - 1, size + 1, size + 1);
            this.fillLeftWedge(g, arrowX, arrowY - lift, arrowX, arrowY + 8 * size / 10 - lift,
                    arrowX + 8 * size / 10, arrowY + 8 * size / 10 - lift);
            return;
        }
        // Type 6 mirrors type 5 beside the right edge, one pixel larger.
        if (type == 6) {
            // знак поворота справа
            this.setBottomClip(g);
            int size = 6 + depth * 128 / depthRange2 / 10;
            int arrowX = x2 + size;
            int arrowY = y - 9 * size / 10;
            g.setColor(127 + shade, 127 + shade, shade / 2);
            g.fillRect(x2 + size, y - size - lift, size, size);
            g.setColor(0, 0, 0);
            g.drawRect(x2 + size - 1, y - size - lift - 1, size + 1, size + 1);
            this.fillRightWedge(g, arrowX, arrowY - lift, arrowX, arrowY + 8 * size / 10 - lift,
                    arrowX + 8 * size / 10, arrowY + 8 * size / 10 - lift);
            return;
        }
        // Piles get size 0..4 by depth and frame 6 − size, so far piles use frame 6 (7 × 5) and
        // near ones frame 2 (12 × 14).
        if (type == 7 || type == 8) {
            int size;
            if ((size = this.pileTypeCount() * depth / depthRange2) >= this.pileTypeCount()) {
                size = this.pileTypeCount() - 1;
            }
            int t = this.pileTypeCount() - 1 - size + 2;
            int w = this.pileWidth(t);
            int h = this.pileHeight(t);
            // side places the sprite 25/128 of the road width left of the left edge for type 7, or
            // as far right of the right edge for type 8.
            int side = -25;
            if (type == 8) {
                side = 153;
            }
            this.drawPileSprite(g, (side * x2 + (128 - side) * x1 >> 7) - w / 2, y - lift - h, t);
        }
    }

    /**
     * рисует клубы пыли из-под колёс
     */
    public void drawPuffs(Graphics g, int x, int y, int shift) {
        // Each live puff draws one frame: frame 0 while its timer is above 512, frame 1 after, and
        // track three uses frames 2 and 3.
        int n = 0;
        while (n < 3) {
            if (this.puffTimer[n] > 0) {
                int t;
                if (this.puffTimer[n] > 512) {
                    t = 0;
                } else {
                    t = 1;
                }
                if (this.trackIndex == 3) {
                    t += 2;
                }
                int objWidth = this.puffWidth(t);
                int objHeight = this.puffHeight(t);
                int offset = this.puffOffset(t);
                // Puffs sit around the car's rear centre, moved sideways by shift (the steering
                // lean from drawPlayerCar) and upward by puffY.
                int dustX = x - objWidth / 2 + (shift + this.puffX[n]);
                int dustY = y - objHeight / 2 - this.puffY[n];
                this.setBottomClip(g);
                g.clipRect(dustX, dustY, objWidth, objHeight);
                g.drawImage(this.dustImage, dustX - offset, dustY, Graphics.LEFT | Graphics.TOP);
            }
            ++n;
        }
    }

    /**
     * количество размеров спрайта соперника
     */
    public int opponentSizeCount() {
        // The opponent sheet has five frames from nearest (0, 28 × 17) to farthest (4, 9 × 6).
        return 5;
    }

    /**
     * ширина кадра соперника
     */
    public int carWidth(int c) {
        if (c == 0) {
            return 28;
        }
        if (c == 1) {
            return 24;
        }
        if (c == 2) {
            return 18;
        }
        if (c == 3) {
            return 14;
        }
        return 9;
    }

    public int carHeight(int c) {
        if (c == 0) {
            return 17;
        }
        if (c == 1) {
            return 14;
        }
        if (c == 2) {
            return 10;
        }
        if (c == 3) {
            return 8;
        }
        return 6;
    }

    /**
     * Sum of earlier frame widths, e.g. frame 2 starts at 52.
     */
    public int carOffset(int c) {
        int offset = 0;
        int i = 0;
        while (i < c) {
            offset += this.carWidth(i);
            ++i;
        }
        return offset;
    }

    /**
     * carScreenX/Y from drawRoad mark the bottom centre of the opponent; the frame comes from
     * opponentSize.
     */
    public void drawOpponent(Graphics g, int car) {
        int w = this.carWidth(this.opponentSize[car]);
        int h = this.carHeight(this.opponentSize[car]);
        int x = this.carScreenX[car] - (w >> 1);
        int y = this.carScreenY[car] - h;
        if (this.isVisible(x, y, w, h)) {
            this.setBottomClip(g);
            g.clipRect(x, y, w, h);
            int offset = this.carOffset(this.opponentSize[car]);
            g.drawImage(this.opponentImage, x - offset, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * экранный X точки дороги относительно игрока
     */
    public int projectX(int x, int z) {
        // Perspective X: the offset from the player's lateral (carLateral >> 4, ±1024 at the
        // walls) times a factor that shrinks from 128 at z = 0 to 32 at z = 13312. At z = 0 the
        // result is 64 + (x − cp) / 16, so with the player centred the road edges ±1024 land on
        // columns 0 and 128.
        int cp = this.carLateral[0] >> 4;
        int depth = 13312 - z;
        return ((64 * (x - cp) >> 5) * (32 + (96 * (depth / 13 * depth / 128) >> 6) / 13 / 128) >> 12) + 64;
    }

    /**
     * перспективное масштабирование величины на глубине z
     */
    public int projectScale(int z, int value) {
        // Same factor as projectX; at z = 0 it returns value / 32. Used for the height lifts of
        // slices and opponents.
        int depth = 13312 - z;
        return (128 * value >> 9) * (32 + (96 * (depth / 13 * depth / 128) >> 6) / 13 / 128) >> 10;
    }

    /**
     * экранный Y точки дороги на глубине z
     */
    public int projectY(int z) {
        // Screen row for depth z: z = 0 gives row 128 (with horizonPos 85, 85 + 43) and z = 13312
        // gives horizonPos.
        int by = 128 - this.horizonPos;
        int depth = 13312 - z;
        int scale = depth / 13 * depth / 128;
        return this.horizonPos + (by * scale >> 6) / 13 / 128;
    }

    /**
     * интерполяция угла
     */
    public int interpolateAngle(int a1, int a2, int t1, int t2) {
        if (a1 < 0) {
            a1 += 46080;
        }
        if (a2 < 0) {
            a2 += 46080;
        }
        if (a2 >= a1 && a2 - a1 > 23040) {
            a1 += 46080;
        }
        if (a1 > a2 && a1 - a2 > 23040) {
            a2 += 46080;
        }
        int a = (a1 * t1 + a2 * t2 >> 7) + 92160;
        a %= 46080;
        return a;
    }

    /**
     * строит сегменты дороги, положение соперников и рисует землю
     */
    public void drawRoad(Graphics g) {
        int segIndex = (this.carPos[0] >> 7) % this.trackLength;
        int prevSeg = (segIndex - 1 + this.trackLength) % this.trackLength;
        int nextSeg = (segIndex + 1) % this.trackLength;
        int nextSeg2 = (segIndex + 2) % this.trackLength;
        int fraction = this.carPos[0] - (segIndex << 7);
        int remainder = 128 - fraction;
        int px = 0;
        int pz = 0;
        int segments = 14;
        int tmpAngle = this.interpolateAngle(this.trackAngles[prevSeg],
                this.trackAngles[segIndex], remainder, fraction);
        int angle = this.trackAngles[segIndex] - tmpAngle;
        int dx = this.sinFixed(angle) * remainder >> 7 >> 4;
        int dz = this.cosFixed(angle) * remainder >> 7 >> 4;
        int dh = remainder * (this.trackHeights[nextSeg] - this.trackHeights[segIndex]) >> 7;
        int roadW = 1024;
        int currentHeight = 0;
        this.carBob = remainder * this.trackHeights[nextSeg] + fraction * this.trackHeights[nextSeg2] >> 7;
        this.carBob -= fraction * this.trackHeights[nextSeg] + remainder * this.trackHeights[segIndex] >> 7;
        this.carBob = this.projectScale(1024, this.carBob) >> 1;
        int c = 1;
        while (c < 3) {
            this.opponentVisible[c] = false;
            ++c;
        }
        this.horizonShift = 128 - (this.carLateral[0] >> 11)
                - (tmpAngle + 184320) % 46080 * this.horizonImage.getWidth() / 11520;
        this.horizonShift = (this.horizonShift + 2 * this.horizonImage.getWidth())
                % this.horizonImage.getWidth();
        for (int i = 0; i < segments && dz >= 0; i++) {
            int nearLift = this.projectScale(pz, currentHeight);
            int nearLeft = this.projectX(px - roadW, pz);
            int nearY = this.projectY(pz);
            int nearRight = this.projectX(px + roadW, pz);
            int oldNearY = nearY;
            int segAngle = this.trackAngles[segIndex] - tmpAngle;
            if (i == segments - 1) {
                dx = this.sinFixed(segAngle) * fraction >> 7 >> 4;
                dz = this.cosFixed(segAngle) * fraction >> 7 >> 4;
                dh = (this.trackHeights[nextSeg] - this.trackHeights[segIndex]) * fraction >> 7;
            } else if (i > 0) {
                dx = this.sinFixed(segAngle) >> 4;
                dz = this.cosFixed(segAngle) >> 4;
                dh = this.trackHeights[nextSeg] - this.trackHeights[segIndex];
            }
            int farHeight = currentHeight + dh;
            pz += dz;
            px += dx;
            int farLeft = this.projectX(px - roadW, pz);
            int farY = this.projectY(pz);
            int farRight = this.projectX(px + roadW, pz);
            int nearY2 = nearY;
            int farLift = this.projectScale(pz, farHeight);
            this.setShape(i, farLeft, farY, farRight, nearY2, nearLeft, nearY, nearRight, oldNearY, segIndex,
                    farLift, nearLift);
            int car2 = 1;
            while (car2 < 3) {
                int x = this.carPos[car2] - (segIndex << 7);
                if (i == 0) {
                    x -= fraction;
                }
                if (x >= 0 && x < 128) {
                    int farX = farLeft * (128 - (this.carLateral[car2] >> 7))
                            + farRight * (128 + (this.carLateral[car2] >> 7)) >> 8;
                    int nearX = nearLeft * (128 - (this.carLateral[car2] >> 7))
                            + nearRight * (128 + (this.carLateral[car2] >> 7)) >> 8;
                    this.opponentSize[car2] = this.opponentSizeCount() * ((i << 7) - fraction) / 1536;
                    if (this.opponentSize[car2] >= this.opponentSizeCount()) {
                        this.opponentSize[car2] = this.opponentSizeCount() - 1;
                    }
                    this.opponentVisible[car2] = true;
                    this.carScreenX[car2] = farX * x + nearX * (128 - x) >> 7;
                    int lift = (farLift * x + nearLift * (128 - x) >> 7)
                            + (this.projectScale((i << 7) + remainder << 3, 0) >> 1);
                    this.carScreenY[car2] = (farY * x + nearY * (128 - x) >> 7) - lift;
                    this.opponentSeg[car2] = i;
                }
                ++car2;
            }
            if (i > 0 && i < 14) {
                this.objectLeft[i] = nearLeft;
                this.objectRight[i] = nearRight;
                this.objectY[i] = nearY;
                this.objectLift[i] = nearLift;
                this.objectType[i] = this.segmentTypes[segIndex];
            }
            segIndex = (segIndex + 1) % this.trackLength;
            nextSeg = (nextSeg + 1) % this.trackLength;
            this.horizonY = farY - farLift;
            currentHeight = farHeight;
            this.visibleSegs = i;
        }
        this.setBottomClip(g);
        switch (this.trackIndex) {
            case 1: {
                g.setColor(32, 104, 32);
                break;
            }
            case 2: {
                g.setColor(32, 104, 32);
                break;
            }
            case 3: {
                g.setColor(48, 58, 48);
            }
        }
        if (this.horizonY > this.horizonPos) {
            g.fillRect(0, this.horizonPos, 128, 128 - this.horizonPos);
        } else {
            g.fillRect(0, this.horizonY, 128, 128 - this.horizonY);
        }
    }

    /**
     * рисуем частицы третьей трассы
     */
    public void drawRain(Graphics g) {
        this.setBottomClip(g);
        int i = 0;
        while (i < 16) {
            int x = (this.rainX[i] >> 7) - 0;
            x = (x + 128) % 128;
            int y = this.rainY[i] >> 7;
            int s = this.rainSpeed[i];
            g.setColor(s * 48, s * 48, s * 48);
            g.drawLine(x, y, x - (128 * s >> 7), y + (128 * s >> 7));
            ++i;
        }
    }

    /**
     * машина игрока с кадром по повороту руля
     */
    public void drawPlayerCar(Graphics g) {
        int h = this.carImage.getHeight();
        int w = this.carImage.getWidth();
        w /= 5;
        int x = (128 - w) / 2;
        int y = 128 - h * 7 / 10 - this.carBob;
        int t = 2;
        if (this.carSteer[0] < -450) {
            t = 0;
        } else if (this.carSteer[0] < -150) {
            t = 1;
        } else if (this.carSteer[0] < 150) {
            t = 2;
        } else if (this.carSteer[0] < 450) {
            t = 3;
        } else {
            t = 4;
        }
        this.setBottomClip(g);
        g.clipRect(x, y, w, h);
        g.drawImage(this.carImage, x - w * t, y, Graphics.LEFT | Graphics.TOP);
        this.drawPuffs(g, x + w / 2, 128, w * (2 - t) / 6);

    }

    /**
     * бегущая строка внизу экрана
     */
    public void drawTimeBanner(Graphics g) {
        String s = this.getText(4);
        int tb = g.getFont().stringWidth(s);
        int x = (128 + tb) * (6000 - this.animTick) / 6000;
        x -= tb;
        int y = 127 - this.fontHeight;
        g.setClip(0, 0, 128, 128);
        this.drawText(g, s, x, y, 1);
    }

    /**
     * полоса скорости
     */
    public void drawSpeedBar(Graphics g) {
        int maxBarWidth = this.speedBarImage.getWidth();
        int maxBarHeight = this.speedBarImage.getHeight();
        maxBarWidth /= 2;
        int x = 1;
        int y = 1;
        int barLen = 100 * this.carSpeed[0] * (maxBarWidth + 2) / this.carMaxSpeed[0];
        barLen /= 8 * 15;
        if (barLen > maxBarWidth)
            barLen = maxBarWidth;
        int diff = barLen - this.speedBarLast;
        if (diff < 0)
            diff = -diff;
        if (this.firstFrame || diff > 2 || barLen == maxBarWidth
                && this.speedBarLast < barLen || barLen == 0
                && this.speedBarLast > barLen) {
            this.setTopClip(g);
            g.clipRect(x, y, barLen, maxBarHeight);
            g.drawImage(this.speedBarImage, x - maxBarWidth, y, Graphics.LEFT | Graphics.TOP);
            this.setTopClip(g);
            g.clipRect(x + barLen, y, maxBarWidth - barLen, maxBarHeight);
            g.drawImage(this.speedBarImage, x, y, Graphics.LEFT | Graphics.TOP);
            this.speedBarLast = barLen;
        }
    }

    public void drawCountdown(Graphics g) {
        this.drawCountdownDigit(g);
    }

    /**
     * обратный отсчёт перед стартом
     */
    public void drawCountdownDigit(Graphics g) {
        if (this.raceStage == COUNTDOWN && this.phaseTimer >= 1000
                || this.raceStage == GO && this.phaseTimer < 1000) {
            int t = 0;
            if (this.phaseTimer >= 1000 && this.phaseTimer < 2000) {
                t = 3;
            } else if (this.phaseTimer >= 2000 && this.phaseTimer < 3000) {
                t = 2;
            } else if (this.phaseTimer >= 3000 && this.phaseTimer < 4000) {
                t = 1;
            }
            int w = this.countdownWidth(t);
            int y = 128 * (this.phaseTimer % 1000) / 1000 / 16;
            y -= 4;
            int h = this.countdownHeight(t);
            int i = this.countdownOffset(t);
            int x = 128;
            x -= w;
            x >>= 1;
            y = (128 - h >> 1) - y;
            this.setBottomClip(g);
            g.clipRect(x, y, w, h);
            g.drawImage(this.countdownImage, x - i, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * часы гонки
     */
    public void drawClock(Graphics g) {
        boolean unchanged = !this.firstFrame && this.prevMinutes == this.minutes
                && this.prevSeconds == this.seconds;
        if (!unchanged) {
            int nw = this.numbersImage.getWidth();
            nw /= 11;
            int x = (128 - (3 * nw + nw / 3 + nw * 2)) / 2;
            this.setTopClip(g);
            this.drawNumber(g, x + nw + nw * 2 / 3, 1, this.seconds, true);
            this.drawNumber(g, x, 1, this.minutes, false);
        }
    }

    /**
     * плашка с текущим местом
     */
    public void drawPlace(Graphics g) {
        int place = this.clampedPlace();
        if (this.firstFrame || this.lastPlaceShown != place) {
            String s = "" + place;
            this.setSmallFont(g);
            int tw = g.getFont().stringWidth(s);
            this.lapBannerY = this.fontHeight + 3 - 1;
            int bW = (3 * this.lapBannerY) / 2;
            int bH = this.lapBannerY;
            int bY = 2;
            if (bH % 2 == 1) {
                bH++;
            }
            int bX = 128 - bW - 2;
            g.setClip(0, 0, 128, 128);
            for (int i = 0; i + 1 < bH; i += 2) {
                g.setColor(255 - 200 * i / bH, 255 - 200 * i / bH, 0);
                g.fillRect(bX, bY + i, bW, 2);
            }
            g.setColor(0, 0, 0);
            g.drawRect(bX - 1, bY - 1, bW + 1, bH + 1);
            this.drawText(g, s, bX + (bW - tw) / 2,
                    bY + (bH - this.fontHeight) / 2 + (bH - this.fontHeight) / 2, 1);
            this.lastPlaceShown = place;
        }
    }

    /**
     * номер текущего круга
     */
    public void drawLap(Graphics g) {
        this.setTinyFont(g);
        int pos = 1 + this.laps[0];
        if (pos > 3) {
            pos = 3;
        }
        String s = "" + pos + "/" + 3;
        int tw = g.getFont().stringWidth(s);
        int y = 2 + this.lapBannerY + 3;
        int x = 128 - tw - 2;
        if (this.firstFrame || this.lastLapShown != this.laps[0]
                || y + this.fontHeight >= this.roadTop) {
            g.setClip(0, 0, 128, 128);
            this.setSkyColor(g);
            g.fillRect(x - 1, y - 1, tw + 1, this.fontHeight + 1);
            this.drawText(g, s, x, y, 0);
            this.lastLapShown = this.laps[0];
        }
    }

    /**
     * рисует HUD гонки
     */
    public void drawHud(Graphics g) {
        this.drawInfoText(g);
        this.drawLap(g);
        this.drawPlace(g);
        this.drawSpeedBar(g);
        this.drawClock(g);
        this.firstFrame = false;
    }

    /**
     * рисует кадр гонки
     */
    public synchronized void drawWorld(Graphics g) {
        this.drawRoad(g);
        this.drawSky(g);
        int i = this.visibleSegs;
        while (i >= 0) {
            this.drawShape(g, i);
            if (i > 0) {
                this.drawRoadObject(g, this.objectLeft[i],
                        this.objectRight[i], this.objectY[i],
                        this.objectType[i], this.objectLift[i]);
            }
            int car2 = 1;
            while (car2 < 3) {
                if (this.opponentVisible[car2] && this.opponentSeg[car2] == i) {
                    this.drawOpponent(g, car2);
                }
                ++car2;
            }
            --i;
        }
        this.drawFlyingPiles(g);
        this.drawPlayerCar(g);
        int car2 = 1;
        while (car2 < 3) {
            if (this.opponentVisible[car2] && this.opponentSeg[car2] == -1) {
                this.drawOpponent(g, car2);
            }
            ++car2;
        }
        if (this.raining) {
            this.drawRain(g);
        }
        this.drawCountdown(g);
        this.drawHud(g);
    }

    /**
     * всплывающая подсказка во время гонки
     * */
    public void drawInfoText(Graphics g) {
        if (this.infoTimer > 0) {
            if (this.textDone) {
                if (this.frameTick < 500) {
                    this.setBottomClip(g);
                    this.drawTextLines(g, this.roadTop + 2, true);
                }
            } else {
                this.setTinyFont(g);
                this.beginText(g, 124, 124 - this.roadTop);
                this.appendText(this.infoText, 0);
            }
        }
    }

    /** Текст и форматирование **/
    /**
     * маленький жирный шрифт
     */
    public void setTinyFont(Graphics g) {
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_SMALL);
        g.setFont(f);
        this.fontHeight = g.getFont().getHeight();
    }

    /**
     * средний жирный шрифт
     */
    public void setSmallFont(Graphics g) {
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);

        g.setFont(f);
        this.fontHeight = g.getFont().getHeight();
    }

    /**
     * число картинками цифр; с флагом colon последней рисуется двоеточие
     */
    private void drawNumber(Graphics g, int x, int y, int val, boolean colon) {
        int digit = 0;
        int xp = 0;
        int nIndex = 0;
        int dw = this.numbersImage.getWidth();
        dw /= 11;
        nIndex = 3;
        if (!colon) {
            if (val >= 10) {
                nIndex = 2;
            } else {
                nIndex = 1;
                x += dw;
            }
        }
        xp = x + (nIndex - 1) * dw;
        int i = 0;
        int v = val;
        while (i < nIndex) {
            digit = v % 10;
            v /= 10;
            if (colon && i == nIndex - 1) {
                digit = 10;
            }
            g.setClip(0, 0, 128, 128);
            this.setSkyColor(g);
            g.fillRect(xp, y, dw, this.numbersImage.getHeight());
            g.clipRect(xp, y, dw, this.numbersImage.getHeight());
            g.drawImage(this.numbersImage, xp - digit * dw, y, Graphics.LEFT | Graphics.TOP);
            xp -= dw;
            ++i;
        }
    }

    /**
     * цвет текста по номеру
     */
    private void setTextColor(Graphics g, int fore) {
        switch (fore) {
            case 0: {
                g.setColor(255, 255, 255);
                break;
            }
            case 1: {
                g.setColor(0, 0, 0);
                break;
            }
            case 2: {
                g.setColor(255, 255, 0);
                break;
            }
            case 3: {
                g.setColor(255, 0, 0);
                break;
            }
            case 4: {
                g.setColor(0, 0, 255);
                break;
            }
        }
    }

    /**
     * текст по центру экрана
     */
    private void drawCenteredText(Graphics g, String text, int y, int fore) {
        int x = (128 - g.getFont().stringWidth(text)) / 2;
        this.drawText(g, text, x, y, fore);
    }

    /**
     * текст заданным цветом
     */
    private void drawText(Graphics g, String text, int x, int y, int fore) {
        this.setTextColor(g, fore);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * текст с тенью по центру экрана
     */
    private void drawCenteredShadow(Graphics g, String text, int y, int fore) {
        int x = (128 - g.getFont().stringWidth(text)) / 2;
        this.drawShadowText(g, text, x, y, fore);
    }

    /**
     * текст с тенью; если не влезает, уменьшает шрифт, иначе не рисует
     */
    private void drawShadowText(Graphics g, String text, int x, int y,
                                int fore) {
        boolean tooLong = false;
        if (x < 0) {
            x = 0;
        }
        if (x + g.getFont().stringWidth(text) > 128) {
            this.setTinyFont(g);
            if (x + g.getFont().stringWidth(text) > 128) {
                tooLong = true;
            }
        }
        if (!tooLong) {
            g.setColor(0, 0, 0);
            g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
            this.setTextColor(g, fore);
            g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * вертикальный градиент с чёрной полосой снизу
     */
    public void drawGradientBand(Graphics g, int x, int y, int w, int h) {
        int step = h;
        int i = 0;
        while (i < step - 1) {
            int c = 100 * i / step;
            g.setColor(c + 155, c, c);
            g.fillRect(x, y + i, w, 1);
            ++i;
        }
        g.setColor(0, 0, 0);
        g.fillRect(x, y + h - 2, w, 2);
    }

    /**
     * место игрока в пределах от 1 до 20
     */
    public int clampedPlace() {
        int place = this.place;
        if (place > LAST_PLACE) {
            place = LAST_PLACE;
        }
        if (place < FIRST_PLACE) {
            place = FIRST_PLACE;
        }
        return place;
    }

    /**
     * Отображение результатов гонки.
     */
    public void drawResults(Graphics g) {
        int statsHeaderH = 22;

        g.setClip(0, 0, 128, 128);
        this.drawHeaderBar(g);
        g.setClip(0, 0, 128, 128);

        String title = this.getText(9);
        this.setSmallFont(g);
        int titleSize = g.getFont().stringWidth(title);

        int titleY = 22 - this.fontHeight >> 1;

        this.drawShadowText(g, title, (128 - titleSize) / 2, titleY, 0);
        this.setSmallFont(g);

        int listPos = 22;

        if (!this.textDone) {
            int centiPart = this.millis / 10;
            String baseTime = "" + this.minutes;
            String secondsText = "";
            String centisText = "";
            if (this.seconds < 10) {
                secondsText = "0" + this.seconds;
            } else {
                secondsText = "" + this.seconds;
            }
            if (centiPart < 10) {
                centisText = "0" + centiPart;
            } else {
                centisText = "" + centiPart;
            }
            this.beginText(g, 124, 120 - statsHeaderH - this.fontHeight);
            if (this.gameMode == MODE_CHAMPIONSHIP) {
                String raceNumber = "" + this.trackIndex + "/3";
                String pref = replaceFirst(this.getText(6), "%d", raceNumber);
                this.appendText(pref, 1);
            }
            if (this.place <= FIRST_PLACE) {
                String newL = this.getText(19);
                this.appendText(newL, 1);
            } else {
                String lPart1 = this.getText(12);
                lPart1 += ": " + this.clampedPlace();
                this.appendText(lPart1, 1);
            }
            String lPart2 = this.getText(11);
            lPart2 += ": " + baseTime + ":" + secondsText + ":" + centisText;
            this.appendText(lPart2, 1);
            if (this.gameMode == MODE_CHAMPIONSHIP) {
                String newL = "\n" + this.getText(13);
                newL += ": " + this.points;
                this.appendText(newL, 3);
            }
        } else {
            g.setClip(0, 0, 128, 128);
            this.drawTextLines(g, listPos + 2, false);
        }
        g.setClip(0, 0, 128, 128);
        this.setTinyFont(g);
        if (this.textDone && this.scrollOffset == this.scrollMax) {
            this.drawTimeBanner(g);
        }

    }

    /**
     * полоса прогресса загрузки
     */
    public void drawProgressBar(Graphics g) {
        int barW = 128 * 2 / 5;
        int barH = 5;
        int barX = (128 - barW) / 2;
        int barY = 128 - 2 * barH;
        g.setClip(0, 0, 128, 128);
        g.setColor(224, 64, 64);
        g.fillRect(barX + 1, barY + 1, transitionPos * barW / 100, barH);
        g.setColor(164, 48, 48);
        g.drawRect(barX, barY, barW + 1, barH + 1);
    }

    public void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(224, 192, 192);
        g.fillRect(x, y, w, h);
        g.setColor(192, 160, 160);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public void drawHeaderBar(Graphics g) {
        this.drawGradientBand(g, 0, 0, 16 * 8, 16 * 11 / 8);
        this.drawPanel(g, 0, 16 * 11 / 8, 16 * 8, 16 * 8 - 16 * 11 / 8);
    }

    /**
     * экран загрузки
     */
    public void drawLoading(Graphics g) {
        g.setClip(0, 0, 128, 128);
        this.drawHeaderBar(g);
        g.setClip(0, 0, 128, 128);

        // Выбор шрифта
        this.setTinyFont(g);

        if (!this.textDone) {
            this.beginText(g, 124, 124);
            this.appendText(this.getText(14), 1);
        } else {
            this.drawTextLines(g, 2, false);
        }

        this.drawProgressBar(g); // Рисуем полосу загрузки
    }

    /**
     * рисует экран текущего состояния
     * */
    public synchronized void drawContent(Graphics g) {
        if (this.state == LOADING) {
            this.drawLoading(g);
        } else if (this.state == INTRO) {
            this.drawIntro(g);
        } else if (this.state == RACE) {
            this.drawWorld(g);
        } else if (this.state == CHOOSE_TRACK) {
            this.drawMenu(g);
        } else if (this.state == RACE_FINISHED) {
            this.drawResults(g);
        } else if (this.state == GAME_MENU) {
            this.drawMenu(g);
        }
    }

    /**
     * показывает список меню
     */
    public void drawMenu(Graphics g) {
        Display.getDisplay(this.midlet).setCurrent(this.menuList);
    }

    /**
     * экран трассы перед заездом
     */
    public void drawIntro(Graphics g) {
        int textH = 42;
        int textW = 102;
        int headerH = 22;
        int tiw = this.trackImage.getWidth();
        int tih = this.trackImage.getHeight();
        if (!this.titleDrawn) {
            g.setClip(0, 0, 128, 128);
            this.drawHeaderBar(g);
            this.setSmallFont(g);
            this.drawCenteredShadow(g, this.getText(5), (headerH - this.fontHeight) / 2, 0);
            this.titleDrawn = true;
        } else {
            g.setClip(0, headerH, 128, 128 - headerH);
            this.drawPanel(g, 0, headerH, 128, 128 - headerH);
        }
        this.setTinyFont(g);
        if (textH > this.fontHeight * 5) {
            textH = this.fontHeight * 5;
        }
        g.setClip(0, 0, 128, 128);
        g.drawImage(this.trackImage, (128 - tiw) / 2, 25, Graphics.LEFT | Graphics.TOP);
        if (this.textDone) {
            this.drawTextLines(g, 25 + tih + 2, false);
            return;
        }
        this.setTinyFont(g);
        this.beginText(g, textW, textH);
        if (this.gameMode == MODE_CHAMPIONSHIP) {
            String prefix = "" + this.trackIndex + "/3\n";
            String txt = replaceFirst(this.getText(6), "%d", prefix);
            this.appendText(txt, 3);
        }
        if (this.trackIndex == TRACK_COUNT) {
            this.appendText(this.getText(20) + " " + this.getText(22), 1);
        } else {
            this.appendText(this.getText(20) + " " + this.getText(21), 1);
        }
        this.appendText(this.getText(23) + " " + this.getText(23 + this.trackIndex), 1);
    }

    public void saveRecord(String filename) throws Exception {
        RecordStore store = RecordStore.openRecordStore(filename, true);
        byte[] data = this.buildRecord();
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

    private byte[] buildRecord() throws IOException {
        byte[] result = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(this.championshipContinues);
            dos.writeInt(this.trackIndex + 1);
            dos.writeInt(this.points);
            result = baos.toByteArray();
        } finally {
            if (baos != null) {
                baos.close();
            }
        }
        return result;
    }

    public void loadRecord(String filename) throws Exception {
        RecordStore store = null;
        DataInputStream dis = null;
        byte[] data = null;
        boolean flag = false;
        boolean corrupt = false;
        this.hasSave = false;
        try {
            store = RecordStore.openRecordStore(filename, true);
        } catch (Exception e) {
            RecordStore.deleteRecordStore(filename);
            store = RecordStore.openRecordStore(filename, true);
            corrupt = true;
        }
        if (store.getNumRecords() != 0) {
            data = store.getRecord(1);
            try {
                dis = new DataInputStream(new ByteArrayInputStream(data));
                flag = dis.readBoolean();
                this.trackIndex = dis.readInt();
                this.points = dis.readInt();
                if (this.trackIndex < 1 || this.trackIndex > 3) {
                    this.hasSave = false;
                    dis.close();
                    dis = null;
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(filename);
                    store = RecordStore.openRecordStore(filename, true);
                    corrupt = true;
                } else {
                    dis.close();
                    dis = null;
                }
            } catch (Exception e) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(filename);
                store = RecordStore.openRecordStore(filename, true);
                corrupt = true;
            } finally {
                if (dis != null) {
                    dis.close();
                }
                dis = null;
            }
        }
        if (store.getNumRecords() == 0 || corrupt) {
            data = this.buildRecord();
            store.addRecord(data, 0, data.length);
        } else {
            this.hasSave = flag;
        }
        store.closeRecordStore();
    }

    public boolean isResumable() {
        return this.resumable;
    }

    public boolean isFinished() {
        return this.quitRequested;
    }

    public void hideNotify() {
        if ((this.state == RACE || this.state == LOADING || this.state == INTRO || this.state == RACE_FINISHED)
                && this.active && !this.isPaused()) {
            this.pauseGame();
            this.showCommandList();
        }
    }
}
