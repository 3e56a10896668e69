/*
 * Evaluates a JavaScript string with Rhino in a fresh context that limits which Java classes
 * scripts can see and how many instructions they may run. Callers first set the scope objects, the
 * limit and the visible classes. evaluateString reads those fields when it builds its
 * ContextFactory. Each call creates its own factory, so the instruction budget starts full for
 * every evaluation.
 */
package jp.co.fenritia.hibiki.workflow.action.statement;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

// アクセスできるJavaオブジェクトを限定.
// 命令数に制限かける.
class SandboxedRhino {
    /**
     * Bindings copied into the top-level scope of each evaluation; adding a name that already
     * exists replaces its object.
     */
    private Map<String, Object> objects = new HashMap<String, Object>();
    /**
     * Instruction budget for one evaluation; zero or less turns counting off entirely.
     */
    private int instructionCountLimit = 1000000;
    private boolean enableAllJavaPackages = false;
    private String[] enabledJavaClasses = null;

    void addObjectToScope(String name, Object object) {
        this.objects.put(name, object);
    }

    void setInstructionCountLimit(int limit) {
        this.instructionCountLimit = limit;
    }

    /**
     * Blank entries become null and the class shutter skips them. A "*" entry turns off both the
     * shutter and the getClass text check and stops the loop, so entries after it are left
     * untrimmed. Null or no arguments hides every Java class.
     */
    void setEnabledJavaClasses(String ... classes) {
        if (classes == null || classes.length == 0) {
            this.enabledJavaClasses = null;
            this.enableAllJavaPackages = false;
            return;
        }
        this.enabledJavaClasses = classes.clone();
        this.enableAllJavaPackages = false;
        for (int i = 0; i < this.enabledJavaClasses.length; i++) {
            String c = StringUtils.stripToNull(this.enabledJavaClasses[i]);
            this.enabledJavaClasses[i] = c;
            if ("*".equals(c)) {
                this.enableAllJavaPackages = true;
                return;
            }
        }
    }

    Object evaluateString(final String source, final String sourceFileName) {
        // getClassを使った回避を弾く簡易チェック. Class.forName等による回避は完全には排除できない.
        if(source.contains("getClass") && !enableAllJavaPackages) {
            throw new SecurityException("cannot call getClass in '" + sourceFileName + "' : " + source);
        }

        // Leaves any Context already entered on this thread, so that the call below enters one
        // built by makeContext with this evaluation's observer and class shutter.
        while (Context.getCurrentContext() != null) {
            Context.exit();
        }

        final ContextFactory contextFactory = new ContextFactory() {
            private int instructionsLeft = instructionCountLimit;

            @Override
            protected void observeInstructionCount(Context cx, int instructionCount) {
                // Rhino passes the number of instructions run since its last report. Example: with
                // the default 1,000,000 and reports about every 10,000, the running total first
                // drops below zero at roughly the 101st report.
                if (instructionCountLimit > 0) {
                    this.instructionsLeft -= instructionCount;
                    if (this.instructionsLeft < 0) {
                        throw new Error("script execution aborted: instruction count reached");
                    }
                }
            }

            @Override
            protected Context makeContext() {
                Context c = super.makeContext();
                if (instructionCountLimit > 0) {
                    // 10000命令毎に命令数をチェックする
                    c.setInstructionObserverThreshold(1000 * 10);
                    // Instruction observation works only in interpreted mode, which optimization
                    // level -1 selects.
                    c.setOptimizationLevel(-1);
                }
                if (!enableAllJavaPackages) {
                    c.setClassShutter(new ClassShutter() {
                        @Override
                        public boolean visibleToScripts(String classOrPackageName) {
                            if (enabledJavaClasses == null) {
                                return false;
                            }
                            // A name is visible if it matches an enabled name exactly, if it is a
                            // dotted prefix of one, or if it is a class directly inside a "pkg.*"
                            // package. Example: with "java.util.Date" enabled, "java" and
                            // "java.util" pass because the next character in the enabled name is a
                            // dot, but "java.util.Dat" fails. With "java.util.*" enabled,
                            // "java.util.List" passes but "java.util.concurrent.Future" does not.
                            for (String name : enabledJavaClasses) {
                                if (name == null) {
                                    continue;
                                }
                                if (name.startsWith(classOrPackageName)) {
                                    if (classOrPackageName.equals(name)) {
                                        return true;
                                    }
                                    if (name.charAt(classOrPackageName.length()) == '.') {
                                        return true;
                                    }
                                }
                                if (name.endsWith(".*") && classOrPackageName.contains(".")) {
                                    String packageName = StringUtils.substringBeforeLast(classOrPackageName, ".");
                                    if (packageName.equals(StringUtils.substringBeforeLast(name, "."))) {
                                        return true;
                                    }
                                }
                            }
                            return false;
                        }
                    });
                }
                return c;
            }
        };
        return contextFactory.call(new ContextAction() {
            @Override
            public Object run(Context cx) {
                Scriptable scope = cx.initStandardObjects();
                for (Map.Entry<String, Object> o : objects.entrySet()) {
                    ScriptableObject.putProperty(scope, o.getKey(), o.getValue());
                }
                try {
                    return cx.evaluateString(scope, source, sourceFileName, 0, null);
                } catch (Error e) {
                    // 命令数制限超過時にobserveInstructionCountから投げられたerror。
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
