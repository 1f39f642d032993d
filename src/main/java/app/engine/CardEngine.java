/*
 * Keeps one Card per package key and starts them one at a time. bindApp opens a package, creates
 * its card through the factory chosen at construction, and queues it if it has not started.
 * scheduleNext, run through checkTask on the main-looper handler, takes queued packages in order
 * and starts one, giving the current card shortDelay or longDelay before the next turn. Snapshots
 * are stored as files in the cache directory keyed by package and are decoded back in when a card
 * is created again. removeCard, clearAll, setTrimLevel and trimExcess release cards and remove
 * them from every map and from the queue; none of these fields is synchronized.
 */
package app.engine;

import app.action.AppRepository;
import app.action.BgStarter;
import app.action.LauncherUtils;
import app.action.MultiCallback;
import app.launcher.AppUtils;
import app.launcher.HomeActionTask;
import app.launcher.LyricCache;
import app.launcher.ScheduledTask;
import app.net.SortComparator;
import app.ui.UiStyle;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 卡片引擎：管理各应用卡片的创建、排队轮流启动、快照与回收。
 */
public final class CardEngine {
    /**
     * Package key to card; the only place cards are held, and each one removed from here is
     * released.
     */
    public final HashMap<String, Card> cards = new HashMap<>();
    /**
     * Per-package values, cleared together with the card in removeCard and clearAll.
     */
    public final HashMap flags = new HashMap();

    /**
     * Opened packages; scheduleNext, setAllActive, captureAll and launchInCard only act on cards
     * listed here, and cards not listed are what trimExcess evicts.
     */
    public final HashSet allowed = new HashSet();          // 开启的卡片
    /** 卡片工厂换了以后要跑的监听 */
    public final ArrayList list = new ArrayList();

    /**
     * Package whose turn scheduleNext is running, or null when no card holds a turn.
     */
    public String currentPkg;
    /**
     * uptimeMillis when currentPkg was started; the turn limit is measured from it.
     */
    public long switchTime;
    public boolean pending;
    public boolean dirty;
    public long lastTouch;
    public Object extra;
    public HomeActivity activity;
    /** 下次桌面拿到焦点时要提示的话 */
    public String pendingLabel;
    /**
     * trimExcess keeps at most this many cards that are not in allowed.
     */
    public int maxCards = 1;          // 未开启卡片最多保留的个数
    /**
     * Clamped to 0 or more by setTrimLevel; a change to 0 clears every card.
     */
    public int trimLevel = 0;
    public float scale = 1.0f;        // 卡片缩放比例
    public int defaultOrder;                  // 未单独指定时传给卡片的默认值
    /**
     * Package to Integer order, used by getOrCreateCard instead of defaultOrder.
     */
    public HashMap slotOverrides = new HashMap(); // pkg -> 单独指定的值

    /**
     * Packages waiting to start, in order; bindApp never adds a package twice.
     */
    public final ArrayList<String> waitQueue = new ArrayList<>();

    /**
     * Turn length in ms for a current card that is not open or not in state 1; also the recheck
     * delay after a start.
     */
    public long shortDelay = 2500;
    /**
     * Turn length in ms for a current card that is open and in state 1.
     */
    public long longDelay = 4000;

    /**
     * Mode 0, so each run calls scheduleNext.
     */
    public final EngineTask checkTask = new EngineTask(this, 0);

    public final List factories;
    public CardFactory factory;
    public final Handler handler;
    public final LyricCache cardHost;
    public final ExecutorService executor;
    public final Context appContext;
    /** 有提示要显示时跑它 */
    public HomeActionTask noticeTask;
    /**
     * Filled lazily by UidWatchHandler; failed lookups are not stored.
     */
    public final HashMap uidCache;  // 包名 -> uid
    public final ScheduledTask refreshTask;
    /**
     * scheduleRefresh, EngineTask mode 1 and UidWatchHandler do nothing while this is false.
     */
    public boolean active;             // 引擎是否激活

    public CardEngine(YecaiApp yecaiApp, AppRepository repository) {
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        this.cardHost = new LyricCache(this);
        this.uidCache = new HashMap();
        this.refreshTask = new ScheduledTask(this, 18);
        this.appContext = yecaiApp.getApplicationContext();
        // Probe order for detectFactory: the first that reports support is used.
        this.factories = Arrays.asList(
                new Level3VirtualDisplay(),
                new DefaultCardFactory(repository, 0),
                new DefaultCardFactory(repository, 1));
        this.factory = detectFactory();
        this.factory.name();
    }

    /** 按屏幕密度缩放后的 dpi */
    public static int scaledDensityDpi(Context context) {
        // Example: densityDpi 320 with uiScale 1.5 gives 480; Math.round settles fractional
        // results.
        return Math.round(context.getResources().getDisplayMetrics().densityDpi * UiStyle.uiScale);
    }

    public final Card getCard(String pkg) {
        return (Card) this.cards.get(pkg);
    }

    /** 开启某包的卡片：建好卡片，还没启动的排进队列。 */
    public final void bindApp(String pkg) {
        // Added even when the card already exists; the set ignores repeats.
        allowed.add(pkg);
        Card card = getOrCreateCard(pkg);
        // Only unstarted cards (state 0) are queued, and never the current package or one already
        // waiting. Removing checkTask before posting keeps at most one run pending.
        if (card.getState() == 0 && !pkg.equals(currentPkg) && !waitQueue.contains(pkg)) {
            waitQueue.add(pkg);
            handler.removeCallbacks(checkTask);
            handler.post(checkTask);
        }
    }

    public final void setAllActive(boolean a) {
        for (Object o : this.allowed) {
            // Opened packages with no card yet are skipped.
            Card Card = (Card) cards.get((String) o);
            if (Card != null) Card.setActive(a);
        }
    }

    /** 获取或创建卡片 */
    public final Card getOrCreateCard(String pkg) {
        Card Card = (Card) cards.get(pkg);
        if (Card == null) {
            // Before a new card is made, the virtual display for the package with its user suffix
            // stripped is released.
            BgStarter.releaseVirtualDisplay(
                    LauncherUtils.stripUserSuffix(pkg));
            CardFactory f = factory;
            Integer slotOrder = (Integer) slotOverrides.get(pkg);
            // Example: with no override for the package, the card gets defaultOrder.
            int order = slotOrder != null ? slotOrder.intValue() : defaultOrder;
            Card = f.createCard(appContext, pkg, cardHost, order);
            Card.setScale(scale);
            // 灌入已存的快照位图
            File snapFile = snapshotFile(pkg);
            Bitmap saved = null;
            // decodeFile gives null for an unreadable file, and the card then starts with no
            // snapshot.
            if (snapFile.exists()) {
                saved = BitmapFactory.decodeFile(snapFile.getPath());
            }
            if (saved != null) Card.setSnapshot(saved);
            cards.put(pkg, Card);
        }
        return Card;
    }

    /** 1 秒后执行刷新任务 */
    public final void scheduleRefresh() {
        if (!this.active) return;
        // Clears lastTouch, then replaces any pending refresh with one due 1000 ms from now.
        this.lastTouch = 0;
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.postDelayed(this.refreshTask, 1000);
    }

    public final boolean isCardReady(String pkg) {
        Card Card = (Card) cards.get(pkg);
        return Card != null && Card.isReady();
    }

    /** 按顺序探测第一个可用的工厂，都不可用时取最后一个 */
    public final CardFactory detectFactory() {
        for (Object o : factories) {
            CardFactory f = (CardFactory) o;
            boolean supported;
            try {
                supported = f.isSupported(appContext);
            } catch (Throwable e) {
                Log.w("YecaiEngine", f.name() + " 探测失败: " + e);
                supported = false;
            }
            if (supported) return f;
        }
        // Used only when no factory reports support.
        return (CardFactory) factories.get(factories.size() - 1);
    }

    /** 调度下一张卡片启动 */
    public final void scheduleNext() {
        // Cleared first so that this call alone decides when the next check runs.
        handler.removeCallbacks(this.checkTask);
        long now = SystemClock.uptimeMillis();
        if (currentPkg != null) {
            Card curCard = getCard(currentPkg);
            // A card that is opened and in state 1 gets the longer turn.
            boolean visible = curCard != null && allowed.contains(currentPkg) && curCard.getState() == 1;
            // Example: started at 10 000 ms and visible, so the limit is 14 000; at 12 000 with
            // packages waiting, the check is posted again after 2 000 ms.
            long boundary = switchTime + (visible ? longDelay : shortDelay);
            // 还有排队的卡片且当前卡片未到时限：等到时限再轮转
            if (!waitQueue.isEmpty() && now < boundary) {
                handler.postDelayed(this.checkTask, boundary - now);
                return;
            }
            if (visible) {
                waitQueue.isEmpty();
            }
            // Frees the turn so the loop below can pick the next package.
            currentPkg = null;
        }
        while (!waitQueue.isEmpty()) {
            String next = (String) waitQueue.remove(0);
            Card nextCard = getCard(next);
            // Removed or closed packages are dropped from the queue without starting.
            if (nextCard == null || !allowed.contains(next)) continue;
            // Cards that have already left state 0 are dropped too.
            if (nextCard.getState() != 0) continue;
            currentPkg = next;
            switchTime = now;
            waitQueue.size();
            nextCard.start();
            // A card that reaches state 1 keeps the turn, gets a refresh in 1 s and a recheck
            // after shortDelay. Otherwise the turn is freed and the loop tries the next package in
            // the same call.
            if (nextCard.getState() == 1) {
                scheduleRefresh();
                handler.postDelayed(checkTask, shortDelay);
                return;
            }
            currentPkg = null;
        }
    }

    /** 处于状态 5 的卡片恢复 */
    public final void resumeSuspended() {
        // Walks a copy of the values, so changes to cards made during onIdle don't break the
        // iteration.
        for (Card c : new ArrayList<Card>(cards.values())) {
            if (c.getState() == 5) c.onIdle();
        }
    }

    /** 移除某包的卡片 */
    public final void removeCard(String pkg) {
        Card Card = (Card) cards.remove(pkg);
        // Released before every other reference to the package is dropped.
        if (Card != null) Card.release();
        allowed.remove(pkg);
        flags.remove(pkg);
        waitQueue.remove(pkg);
        // Removing the current card ends its turn, so the next check is posted at once.
        if (pkg.equals(currentPkg)) {
            currentPkg = null;
            handler.removeCallbacks(checkTask);
            handler.post(checkTask);
        }
    }

    /** 清空所有卡片 */
    public final void clearAll() {
        // Released from a copy, then the map is cleared; the queue is emptied too, so no check is
        // posted.
        ArrayList<Card> snapshot = new ArrayList<Card>(cards.values());
        for (Card Card : snapshot) Card.release();
        cards.clear();
        allowed.clear();
        flags.clear();
        waitQueue.clear();
        currentPkg = null;
        handler.removeCallbacks(checkTask);
    }

    // -------- 快照触发 --------

    /** 给开启且处于状态 2 的卡片挨个请求快照 */
    public final void captureAll() {
        // Only opened cards in state 2 are asked; each request gets its own callback bound to the
        // package.
        for (Object obj : allowed) {
            Card card = getCard((String) obj);
            if (card != null && card.getState() == 2)
                card.requestSnapshot(new MultiCallback(3, this, (String) obj));
        }
    }

    // 数值变为 0 时清空所有卡片

    public final void setTrimLevel(int level) {
        // Example: setTrimLevel(-3) becomes 0; if trimLevel is already 0 nothing happens,
        // otherwise all cards are cleared.
        level = Math.max(0, level);
        if (this.trimLevel == level) return;
        this.trimLevel = level;
        if (level == 0) clearAll();
    }

    /** 快照文件 */
    public final File snapshotFile(String pkg) {
        // One file per package in the app cache directory, named from snap_, the package and .jpg;
        // getOrCreateCard reads it back.
        return new File(appContext.getCacheDir(),
                AppUtils.concat("snap_", pkg, ".jpg"));
    }

    /** 把 intent 启动到卡片的显示屏上；卡片须开启、状态为 2 且有有效 displayId，包名不能带用户后缀 */
    public final boolean launchInCard(String pkg, Intent intent) {
        // Both DefaultCardFactory kinds report priority 0, so this works only with a factory that
        // reports a positive priority.
        if (pkg == null || intent == null || factory.priority() <= 0) return false;
        if (LauncherUtils.hasUserId(pkg)) return false;
        Card card = getCard(pkg);
        if (card == null || !allowed.contains(pkg)
                || card.getState() != 2
                || card.getDisplayId() < 0) {
            return false;
        }
        // Copies the intent so the caller's is not changed; NEW_TASK lets the application context
        // start an activity, and MULTIPLE_TASK is taken off.
        Intent i = new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.removeFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        ActivityOptions opts = ActivityOptions.makeBasic();
        // Targets the card's own display instead of the default one.
        opts.setLaunchDisplayId(card.getDisplayId());
        // A refused start is logged and reported as false instead of propagating.
        try {
            appContext.startActivity(i, opts.toBundle());
            return true;
        } catch (Throwable e) {
            Log.w("YecaiEngine",
                    "投进窗口失败 " + pkg + ": " + e);
            return false;
        }
    }

    /**
     * Evicts cards of unopened packages beyond maxCards, and any unopened card in state 0 or 4.
     */
    public final void trimExcess() {
        ArrayList<String> removable = new ArrayList<String>();
        for (Object obj : cards.keySet()) {
            if (!allowed.contains((String) obj)) removable.add((String) obj);
        }
        // SortComparator sets which cards come first and so are kept.
        removable.sort(new SortComparator(this, 6));
        // 排序后前 maxCards 个保留，其余卸载；状态 0 或 4 的也卸载
        for (int i = 0; i < removable.size(); i++) {
            Card c = (Card) cards.get(removable.get(i));
            // Example: maxCards 1 and sorted [a, b, c]: b and c are removed, and a is removed only
            // if its state is 0 or 4.
            if (i >= maxCards || c.getState() == 0
                    || c.getState() == 4) {
                // Keys were collected beforehand, so removeCard can change the map during this
                // loop.
                removeCard((String) removable.get(i));
            }
        }
    }
}
