/*
 * Keeps a registry of named verdicts. Each base outcome is created once in the static block and
 * recorded in a shared map under both its long and short names, and parse looks names up there. A
 * verdict with a comment is a lightweight wrapper that takes its identity from its base, so is()
 * ignores comments. The two-letter aliases reuse the same instances.
 */
package pcms2.services;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Class, representing outcome of a check service.
 * Immutable.
 * Thread-safe.
 */
public abstract class Outcome implements Serializable {
    public static final Outcome UNDEFINED;
    public static final Outcome FAIL;
    public static final Outcome UNKNOWN;
    public static final Outcome ACCEPTED;
    public static final Outcome PARTIALLY_CORRECT;
    public static final Outcome COMPILATION_ERROR;
    public static final Outcome WRONG_ANSWER;
    public static final Outcome PRESENTATION_ERROR;
    public static final Outcome RUNTIME_ERROR;
    public static final Outcome CRASH;
    public static final Outcome TIME_LIMIT_EXCEEDED;
    public static final Outcome MEMORY_LIMIT_EXCEEDED;
    public static final Outcome OUTPUT_LIMIT_EXCEEDED;
    public static final Outcome IDLENESS_LIMIT_EXCEEDED;
    public static final Outcome SECURITY_VIOLATION;
    
    public static final Outcome OK;
    public static final Outcome CE;
    public static final Outcome WA;
    public static final Outcome PE;
    public static final Outcome RE;
    public static final Outcome TL;
    public static final Outcome OL;
    public static final Outcome ML;
    public static final Outcome IL;
    
    /**
     * The map must be declared before the static block: static initializers run in text order, and
     * each OutcomeImpl constructor writes into this map, which would otherwise still be null.
     */
    private static final Map outcomes = new HashMap();
    
    static {
        // UNDEFINED and FAIL get their own types, which isUndefined and isFail test; every other
        // outcome is CUSTOM.
        UNDEFINED = new OutcomeImpl("undefined", "UD", Type.UNDEFINED);
        FAIL = new OutcomeImpl("fail", "FL", Type.FAIL);
        
        UNKNOWN = new OutcomeImpl("unknown", "??", Type.CUSTOM);
        ACCEPTED = new OutcomeImpl("accepted", "OK", Type.CUSTOM);
        PARTIALLY_CORRECT = new OutcomeImpl("partially-correct", "PC", Type.CUSTOM);
        COMPILATION_ERROR = new OutcomeImpl("compilation-error", "CE", Type.CUSTOM);
        WRONG_ANSWER = new OutcomeImpl("wrong-answer", "WA", Type.CUSTOM);
        PRESENTATION_ERROR = new OutcomeImpl("presentation-error", "PE", Type.CUSTOM);
        RUNTIME_ERROR = new OutcomeImpl("runtime-error", "RE", Type.CUSTOM);
        CRASH = new OutcomeImpl("crash", "CR", Type.CUSTOM);
        TIME_LIMIT_EXCEEDED = new OutcomeImpl("time-limit-exceeded", "TL", Type.CUSTOM);
        MEMORY_LIMIT_EXCEEDED = new OutcomeImpl("memory-limit-exceeded", "ML", Type.CUSTOM);
        OUTPUT_LIMIT_EXCEEDED = new OutcomeImpl("output-limit-exceeded", "OL", Type.CUSTOM);
        IDLENESS_LIMIT_EXCEEDED = new OutcomeImpl("idleness-limit-exceeded", "IL", Type.CUSTOM);
        SECURITY_VIOLATION = new OutcomeImpl("security-violation", "SV", Type.CUSTOM);

        // The aliases are the same objects, so they add no map entries and match their originals
        // under is().
        OK = ACCEPTED;
        WA = WRONG_ANSWER;
        PE = PRESENTATION_ERROR;
        RE = RUNTIME_ERROR;
        TL = TIME_LIMIT_EXCEEDED;
        OL = OUTPUT_LIMIT_EXCEEDED;
        ML = MEMORY_LIMIT_EXCEEDED;
        IL = IDLENESS_LIMIT_EXCEEDED;
        CE = COMPILATION_ERROR;
    }
    
    /**
     * Equality and hash depend only on the letter, so a deserialized copy still equals the
     * constant.
     */
    protected static final class Type implements Serializable {
        public static final Type FAIL = new Type('F');
        public static final Type CUSTOM = new Type('C');
        public static final Type UNDEFINED = new Type('U');
        
        private final char type;
        
        private Type(char type) {
            this.type = type;
        }
        
        public boolean equals(Object o) {
            if(!(o instanceof Type)) return false;
            return type==((Type)o).type;
        }
        
        public int hashCode() {
            return type;
        }        
    }
    
    public static class OutcomeImpl extends Outcome {
        protected static final String DEFAULT_COMMENT = "";
        
        protected final String name;        
        protected final String shortName;
        protected final Type type;
        
        protected OutcomeImpl(String name, String shortName, Type type) {
            this.name = name;
            this.shortName = shortName;
            this.type = type;
            // Registering both names lets either spelling parse; a later outcome reusing a name
            // would replace the earlier map entry.
            outcomes.put(name, this);
            outcomes.put(shortName, this);
        }
        
        public String getName() {
            return name;
        }
        
        public String getShortName() {
            return shortName;
        }
        
        public String getComment() {
            return DEFAULT_COMMENT;
        }
        
        public boolean isFail() {
            return Type.FAIL.equals(type);
        }
        
        public boolean isUndefined() {
            return type.equals(Type.UNDEFINED);
        }
        
        /**
         * Only names are compared, so ACCEPTED.derive("x").is(ACCEPTED) is true.
         */
        public boolean is(Outcome outcome) {
            return name.equals(outcome.getName());
        }
        
        public Outcome derive(String comment) {
            return new DerivedOutcome(this, comment);
        }
    }
    
    /**
     * Wraps a base outcome with a comment; everything except the comment comes from the parent.
     */
    private static final class DerivedOutcome extends Outcome {
        private final Outcome parent;
        private final String comment;
        
        public DerivedOutcome(Outcome parent, String comment) {
            this.parent = parent;
            this.comment = comment;
        }
        
        public String getComment() {
            return comment;
        }
        
        public String getName() {
            return parent.getName();
        }
        
        public String getShortName() {
            return parent.getShortName();
        }
        
        public boolean isFail() {
            return parent.isFail();
        }
        
        public boolean isUndefined() {
            return parent.isUndefined();
        }
        
        public boolean is(Outcome outcome) {
            return parent.is(outcome);
        }
        
        /**
         * Derives from the parent rather than from this wrapper, so comments never stack:
         * ACCEPTED.derive("a").derive("b") has comment "b" and parent ACCEPTED.
         */
        public Outcome derive(String comment) {
            return parent.derive(comment);
        }
    }
    
    public abstract String getName();
    
    public abstract String getShortName();

    public abstract String getComment();
    
    public abstract boolean isFail();
    
    public abstract boolean isUndefined();
    
    public abstract boolean is(Outcome outcome);
    
    public abstract Outcome derive(String comment);
    
    public static Outcome parse(String outcome) {
        Outcome result = (Outcome)outcomes.get(outcome);
        // Unregistered text is kept as the comment of UNKNOWN, so "foo" gives "unknown (foo)",
        // while "WA" and "wrong-answer" both give WRONG_ANSWER.
        return result!=null?result:UNKNOWN.derive(outcome);
    }
    
    public String toString() {
        String comment = getComment();
        return comment.length()==0?getName():getName()+" ("+comment+")";
    }
}
