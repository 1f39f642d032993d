/*
 * Maps one integer preset to a layout tree of split nodes and leaf slots, and also serves as the
 * snapshot and error callback for that same number. buildLayout builds a fresh tree on every call:
 * either nested SplitNode.split calls with "col" or "row", per-child weights and children, or a
 * delegation to SplitTemplates.buildLayoutTree. The only state is the immutable preset. It picks
 * the layout shape and also the branch that onError takes, so one number means both things at
 * once. No numbering scheme is shared between the two switches.
 */
package app.launcher;

import android.graphics.Bitmap;

import app.action.RateLimitedLog;
import app.engine.SnapshotCallback;
import app.net.ErrorCallback;
import app.settings.AccountSection;
import cn.elrerex.launcher.HomeActivity;
import layout.SplitNode;
import layout.SplitTemplates;

public final class LayoutPresets implements SnapshotCallback, ErrorCallback {
    /**
     * Fixed at construction. In buildLayout, any value without its own case (for example 0–3, or
     * anything above 26) falls to the default four-leaf column. In onError, only 1, 2 and 28 have
     * their own branches.
     */
    public final int preset;

    public LayoutPresets(int preset) {
        this.preset = preset;
    }

    /**
     * Builds a new tree on every call; nothing is cached. In every split shown here, the weight
     * array has the same length as the child array, and each weight pairs with the child at the
     * same position. Leaf numbers say which slot goes where, and a preset may skip slots: case 5
     * uses leaves 0, 1 and 3, while cases 7 and 17 use leaf 4 in place of 3.
     */
    public SplitNode buildLayout() {
        switch (preset) {
            // The default is listed first, but Java still picks it only when no case label
            // matches. It gives four leaves 0–3 in a "col" split with weights 4, 4, 4, 3, so the
            // last slot's weight is 3 out of a total of 15.
            default:
                return SplitNode.split(
                    "col",
                    new float[] {
                        4f,
                        4f,
                        4f,
                        3f,
                    },
                    new SplitNode[] {
                        SplitNode.leaf(0),
                        SplitNode.leaf(1),
                        SplitNode.leaf(2),
                        SplitNode.leaf(3),
                    });
            // Cases 9, 10, 15 and 19 build nothing themselves. They hand buildLayoutTree the count
            // 3 and a different set of four booleans. For example, case 9 passes false, true,
            // true, false and case 10 passes true, true, true, false, so those two differ only in
            // the first flag.
            case 9:
                return SplitTemplates.buildLayoutTree(3, false, true, true, false);
            case 10:
                return SplitTemplates.buildLayoutTree(3, true, true, true, false);
            case 15:
                return SplitTemplates.buildLayoutTree(3, true, false, false, false);
            case 19:
                return SplitTemplates.buildLayoutTree(3, false, false, false, false);
            // Two leaves side by side in a "row", weighted 2 to 1, so leaf 0 gets twice leaf 1's
            // share.
            case 4:
                return SplitNode.split(
                    "row",
                    new float[] {
                        2f,
                        1f,
                    },
                    new SplitNode[] {
                        SplitNode.leaf(0),
                        SplitNode.leaf(1),
                    });
            // Three "col" children weighted 5, 3, 2. Slot 2 is left out, and the third child is
            // leaf 3.
            case 5:
                return SplitNode.split(
                    "col",
                    new float[] {
                        5f,
                        3f,
                        2f,
                    },
                    new SplitNode[] {
                        SplitNode.leaf(0),
                        SplitNode.leaf(1),
                        SplitNode.leaf(3),
                    });
            // Nested split: leaf 0 takes weight 2 of the outer "row", and the remaining weight 1
            // goes to a "col" that divides evenly between leaves 1 and 2.
            case 6:
                return SplitNode.split(
                    "row",
                    new float[] {
                        2f,
                        1f,
                    },
                    new SplitNode[] {
                        SplitNode.leaf(0),
                        SplitNode.split(
                            "col",
                            new float[] {
                                1f,
                                1f,
                            },
                            new SplitNode[] {
                                SplitNode.leaf(1),
                                SplitNode.leaf(2),
                            }),
                    });
            // A 2×2 grid built as a "col" of two equal "row" splits, holding slots 0 and 1, then 2
            // and 4. Case 17 builds the identical tree.
            case 7:
                return SplitNode.split(
                    "col",
                    new float[] {
                        1f,
                        1f,
                    },
                    new SplitNode[] {
                        SplitNode.split(
                            "row",
                            new float[] {
                                1f,
                                1f,
                            },
                            new SplitNode[] {
                                SplitNode.leaf(0),
                                SplitNode.leaf(1),
                            }),
                        SplitNode.split(
                            "row",
                            new float[] {
                                1f,
                                1f,
                            },
                            new SplitNode[] {
                                SplitNode.leaf(2),
                                SplitNode.leaf(4),
                            }),
                    });
            // Slot 3 comes first with weight 1 and slot 0 follows with weight 4, which reverses
            // the order used in case 12.
            case 8:
                return SplitNode.split(
                    "col",
                    new float[] {
                        1f,
                        4f,
                    },
                    new SplitNode[] {
                        SplitNode.leaf(3),
                        SplitNode.leaf(0),
                    });
            // Three equal leaves 0, 1, 2 in a "row". Case 24 places the same three leaves in a
            // "col" instead.
            case 11:
                return SplitNode.split(
                    "row",
                    new float[] {
                        1f,
                        1f,
                        1f,
                    },
                    new SplitNode[] {
                        SplitNode.leaf(0),
                        SplitNode.leaf(1),
                        SplitNode.leaf(2),
                    });
            // Leaf 0 over leaf 3 in a "col", weighted 4 to 1. Case 25 returns the same structure.
            case 12:
                return SplitNode.split(
                    "col",
                    new float[] {
                        4f,
                        1f,
                    },
                    new SplitNode[] {
                        SplitNode.leaf(0),
                        SplitNode.leaf(3),
                    });
            // A single leaf for slot 0 with no split at all. Case 26 returns the same thing.
            case 13:
                return SplitNode.leaf(0);
            // The first "col" child, weight 3, is an even three-way "row" of slots 0–2. The second
            // child, weight 1, is slot 3.
            case 14:
                return SplitNode.split(
                    "col",
                    new float[] {
                        3f,
                        1f,
                    },
                    new SplitNode[] {
                        SplitNode.split(
                            "row",
                            new float[] {
                                1f,
                                1f,
                                1f,
                            },
                            new SplitNode[] {
                                SplitNode.leaf(0),
                                SplitNode.leaf(1),
                                SplitNode.leaf(2),
                            }),
                        SplitNode.leaf(3),
                    });
            // Same outer shape as case 14, but the inner "row" holds only slots 0 and 1, weighted
            // 2 to 1.
            case 16:
                return SplitNode.split(
                    "col",
                    new float[] {
                        3f,
                        1f,
                    },
                    new SplitNode[] {
                        SplitNode.split(
                            "row",
                            new float[] {
                                2f,
                                1f,
                            },
                            new SplitNode[] {
                                SplitNode.leaf(0),
                                SplitNode.leaf(1),
                            }),
                        SplitNode.leaf(3),
                    });
            case 17:
                return SplitNode.split(
                    "col",
                    new float[] {
                        1f,
                        1f,
                    },
                    new SplitNode[] {
                        SplitNode.split(
                            "row",
                            new float[] {
                                1f,
                                1f,
                            },
                            new SplitNode[] {
                                SplitNode.leaf(0),
                                SplitNode.leaf(1),
                            }),
                        SplitNode.split(
                            "row",
                            new float[] {
                                1f,
                                1f,
                            },
                            new SplitNode[] {
                                SplitNode.leaf(2),
                                SplitNode.leaf(4),
                            }),
                    });
            // A "row" with slot 3 at weight 1 before slot 0 at weight 3.
            case 18:
                return SplitNode.split(
                    "row",
                    new float[] {
                        1f,
                        3f,
                    },
                    new SplitNode[] {
                        SplitNode.leaf(3),
                        SplitNode.leaf(0),
                    });
            // Two equal leaves 0 and 1 in a "row". Case 22 uses the same two leaves in a "col"
            // weighted 3 to 2.
            case 20:
                return SplitNode.split(
                    "row",
                    new float[] {
                        1f,
                        1f,
                    },
                    new SplitNode[] {
                        SplitNode.leaf(0),
                        SplitNode.leaf(1),
                    });
            // Slot 3 takes the larger weight, 3, at the front. Slots 0 and 1 share the remaining
            // weight 2 in an even "row".
            case 21:
                return SplitNode.split(
                    "col",
                    new float[] {
                        3f,
                        2f,
                    },
                    new SplitNode[] {
                        SplitNode.leaf(3),
                        SplitNode.split(
                            "row",
                            new float[] {
                                1f,
                                1f,
                            },
                            new SplitNode[] {
                                SplitNode.leaf(0),
                                SplitNode.leaf(1),
                            }),
                    });
            case 22:
                return SplitNode.split(
                    "col",
                    new float[] {
                        3f,
                        2f,
                    },
                    new SplitNode[] {
                        SplitNode.leaf(0),
                        SplitNode.leaf(1),
                    });
            // Like case 22, but the second "col" child, weight 2, is an even "row" of slots 1 and
            // 2 in place of a single leaf.
            case 23:
                return SplitNode.split(
                    "col",
                    new float[] {
                        3f,
                        2f,
                    },
                    new SplitNode[] {
                        SplitNode.leaf(0),
                        SplitNode.split(
                            "row",
                            new float[] {
                                1f,
                                1f,
                            },
                            new SplitNode[] {
                                SplitNode.leaf(1),
                                SplitNode.leaf(2),
                            }),
                    });
            case 24:
                return SplitNode.split(
                    "col",
                    new float[] {
                        1f,
                        1f,
                        1f,
                    },
                    new SplitNode[] {
                        SplitNode.leaf(0),
                        SplitNode.leaf(1),
                        SplitNode.leaf(2),
                    });
            case 25:
                return SplitNode.split(
                    "col",
                    new float[] {
                        4f,
                        1f,
                    },
                    new SplitNode[] {
                        SplitNode.leaf(0),
                        SplitNode.leaf(3),
                    });
            case 26:
                return SplitNode.leaf(0);
        }
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        boolean isEnabled = HomeActivity.wallpaperLoaded;
    }

    /**
     * The same preset number that chose a layout also picks how a failure is handled. Presets 1
     * and 2 log the exception through RateLimitedLog under two different tags. Every other preset
     * without its own branch resets AccountSection.promoLoading to false.
     */
    @Override
    public void onError(String message, Exception exception) {
        switch (preset) {
            case 1:
                RateLimitedLog.logError("HomeWallpaper#2", exception);
                break;
            case 2:
                RateLimitedLog.logError("HomeWallpaper#carousel", exception);
                break;
            case 28: {
                String[][] listings = AccountSection.proFeatures;
                break;
            }
            default:
                AccountSection.promoLoading = false;
                break;
        }
    }
}
