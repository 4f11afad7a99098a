/*
 * Turns formula text into a Node tree plus a slot layout, in three steps over shared state. The
 * Lexer supplies the token list. declare() then scans it flatly and gives every variable a slot.
 * The descent starts at statements(true) and goes down the precedence chain to primary() and
 * call(), moving the cursor i as it goes. declare() has to run first, because primary() resolves a
 * name only through the slots map; a variable read before the text assigns it still finds its
 * slot. Every recursive level passes through enter() and undoes it in a finally, so depth measures
 * the current nesting.
 */
package dev.leo.worldcraft.formula;

import dev.leo.worldcraft.config.Issues;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Recursive-descent parser that turns the tokens of a formula into a tree of {@link Node}s.
 */
final class FormulaParser {

    /**
     * peek(ahead) clamps to the last token, so lookahead past the end sees that token again and
     * never fails.
     */
    private final List<Lexer.Token> t;
    /**
     * Insertion order equals slot number, so size() is always the next free slot.
     */
    private final Map<String, Integer> slots = new LinkedHashMap<>();
    /**
     * Set form of the inputs, used for the constant check in var() and the hint list in primary().
     */
    private final Set<String> inputs;
    private int i;
    private int depth;

    /** How many levels deep the parser tolerates before refusing. */
    static final int MAX_DEPTH = 128;

    /** constants: they don't take a slot, and assigning to one (`pi=5`) is rejected. */
    static final Map<String, Double> CONSTANTS = Map.of(
            "pi", Math.PI, "e", Math.E, "true", 1.0, "false", 0.0);

    /** control words: they open statements and are never expressions. */
    private static final Set<String> KEYWORDS = Set.of("if", "else", "while", "do", "for",
            "break", "continue", "return");

    /** a name followed by one of these becomes a new variable (a slot). */
    private static final Set<String> ASSIGN = Set.of("=", "+=", "-=", "*=", "/=", "%=",
            "^=", "**=");

    private FormulaParser(List<Lexer.Token> tokens, List<String> inputs) {
        this.t = tokens;
        this.inputs = new HashSet<>(inputs);
        for (String in : inputs) {
            slots.put(in, slots.size());
        }
    }

    /**
     * Runs the three passes: lexing at construction, declaration of
     * variables, and the recursive descent itself. The inputs are
     * declared first, so they take slots 0..n-1.
     */
    static Formula parse(String text, List<String> inputs, Formula.Limits limits)
            throws FormulaException {
        // Inputs are put into slots before declare() runs, so every other variable is numbered
        // after them.
        FormulaParser p = new FormulaParser(Lexer.tokens(text), inputs);
        p.declare();
        Node root = p.statements(true);
        // With no inputs and no variables this still gives 3 slots, the ones Run.eval(x, y, z)
        // writes.
        return new Formula(text, root, Math.max(3, p.slots.size()), inputs, limits);
    }

    /**
     * Gives every variable a fixed slot, all before any expression.
     * A name followed by {@code = += -= *= /= %= ^= **=} or {@code ++}/{@code --},
     * or preceded by {@code ++}/{@code --}, is a variable; inputs keep their
     * slots, and a constant name that is not an input can't be one.
     * {@code rotate(a, b, v)} and {@code swap(a, b)} change the two
     * variables given as their first arguments, so those are declared too.
     */
    private void declare() throws FormulaException {
        // The scan ignores nesting and control flow, so a name assigned anywhere, even in a branch
        // that never runs, gets one slot for the whole formula.
        for (int k = 0; k < t.size(); k++) {
            Lexer.Token a = t.get(k);
            if (a.kind() != Lexer.Kind.NAME || KEYWORDS.contains(a.text())) {
                continue;
            }
            // The token after every name is read without a bounds check, so the list must always
            // end with a token that is not a name.
            Lexer.Token next = t.get(k + 1);
            Lexer.Token prev = k > 0 ? t.get(k - 1) : null;
            // For example, "a += 1", "b++" and "++c" each declare their name, while "a == 1"
            // declares nothing, because "==" is not in ASSIGN.
            boolean assigned = (next.kind() == Lexer.Kind.OP
                        && (ASSIGN.contains(next.text()) || next.is("++") || next.is("--")))
                    || (prev != null && prev.kind() == Lexer.Kind.OP
                        && (prev.is("++") || prev.is("--")));
            // Only the shape NAME "," NAME right after the parenthesis is declared, so swap(p, q)
            // declares p and q; swap(pi, x) fails here through var() with the constant message.
            if ((a.is("rotate") || a.is("swap")) && next.is("(")) {
                if (k + 2 < t.size() && t.get(k + 2).kind() == Lexer.Kind.NAME) var(t.get(k + 2));
                if (k + 4 < t.size() && t.get(k + 3).is(",")
                        && t.get(k + 4).kind() == Lexer.Kind.NAME) {
                    var(t.get(k + 4));
                }
            }
            if (assigned) var(a);
        }
    }

    /** Declares {@code name}, or fails if it's a constant that is not also an input. */
    private void var(Lexer.Token name) throws FormulaException {
        String n = name.text();
        // A constant that is also an input, such as an input named e, may be assigned, and it
        // keeps its input slot.
        if (CONSTANTS.containsKey(n) && !inputs.contains(n)) {
            throw new FormulaException("'" + n + "' at " + name.pos()
                    + " is a constant: it can't be changed");
        }
        // putIfAbsent keeps the first slot, so repeated assignments and inputs never move.
        slots.putIfAbsent(n, slots.size());
    }

    private Lexer.Token peek() { return t.get(i); }

    private Lexer.Token peek(int ahead) {
        return t.get(Math.min(t.size() - 1, i + ahead));
    }

    private Lexer.Token next() { return t.get(i++); }

    /**
     * The kind must be OP, so a name token with the same text never matches.
     */
    private boolean accept(String op) {
        if (peek().kind() == Lexer.Kind.OP && peek().is(op)) {
            i++;
            return true;
        }
        return false;
    }

    private boolean acceptWord(String w) {
        if (peek().kind() == Lexer.Kind.NAME && peek().is(w)) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(String op) throws FormulaException {
        if (!accept(op)) {
            throw new FormulaException("Expected '" + op + "' at " + peek().pos() + found());
        }
    }

    /** the tail of an error message: what token was found instead, if any. */
    private String found() {
        Lexer.Token k = peek();
        return k.kind() == Lexer.Kind.END ? " (the formula ended)"
                : ", found '" + k.text() + "'";
    }

    /**
     * One more nesting level: groups, statements and power towers
     * all count. Exceeding {@link #MAX_DEPTH} is an error, not
     * a stack exhaustion.
     */
    private void enter() throws FormulaException {
        // Each parenthesis pair costs two levels (the group in primary() and the expression inside
        // it), on top of one for the statement and one for the outer expression. Depth therefore
        // reaches 2 + 2n for n nested pairs, and 63 pairs is the most that fits in 128.
        if (++depth > MAX_DEPTH) {
            throw new FormulaException("The formula is nested too deeply (more than "
                    + MAX_DEPTH + " levels)");
        }
    }

    /**
     * A list of statements, up to the end of the tokens ({@code top}) or
     * up to a {@code }} (inside a block). Statements are separated by
     * {@code ;}; a block, {@code if}, {@code while}, {@code for} or
     * {@code do} needs no {@code ;} after it.
     */
    private Node statements(boolean top) throws FormulaException {
        List<Node> out = new ArrayList<>();
        while (true) {
            // Stray semicolons are skipped, so ";;a=1;" parses like "a=1".
            if (accept(";")) continue;
            Lexer.Token k = peek();
            if (k.kind() == Lexer.Kind.END) {
                // At the top level END finishes the list; inside a block END means the closing
                // brace never came.
                if (top) break;
                throw new FormulaException("Missing '}' at the end of the formula");
            }
            // The brace is left unconsumed; the block branch of statement() consumes it with
            // expect("}").
            if (!top && k.is("}")) break;
            if (k.is("}")) {
                throw new FormulaException("Unexpected '}' at " + k.pos());
            }
            // A statement that ends on '}' may go without the ';'
            // following: like a block, it closes by itself and takes
            // what is after.
            boolean block = isBlockStatement(k);
            out.add(statement());
            if (!block) {
                Lexer.Token n = peek();
                // For example, "a=1 b=2" fails here at b, while "a=1; b=2" and "{a=1}" pass.
                if (!n.is(";") && n.kind() != Lexer.Kind.END && (top || !n.is("}"))) {
                    throw new FormulaException("Expected ';' between two parts"
                            + " at " + n.pos() + found());
                }
            }
        }
        // An empty list, as in ";" or "{}", evaluates to 0.
        if (out.isEmpty()) return new Node.Num(0);
        // A single statement is returned unwrapped, so no Seq exists with fewer than two items.
        return out.size() == 1 ? out.get(0) : new Node.Seq(out.toArray(Node[]::new));
    }

    /** The statements that need no {@code ;} after them. */
    private static boolean isBlockStatement(Lexer.Token k) {
        return (k.kind() == Lexer.Kind.OP && k.is("{"))
                || (k.kind() == Lexer.Kind.NAME
                        && (k.is("if") || k.is("while") || k.is("for") || k.is("do")));
    }

    /**
     * A statement: a block with braces, the structures with a
     * keyword (and the rejections of {@code switch}, {@code case} and
     * {@code default}) or, without one, an expression.
     */
    private Node statement() throws FormulaException {
        enter();
        try {
            Lexer.Token k = peek();
            // A block adds no scope node: its statements become a plain Seq, and variables live in
            // the formula-wide slots.
            if (k.kind() == Lexer.Kind.OP && k.is("{")) {
                next();
                Node body = statements(false);
                expect("}");
                return body;
            }
            if (k.kind() == Lexer.Kind.NAME) {
                switch (k.text()) {
                    case "if" -> {
                        next();
                        expect("(");
                        Node c = expression();
                        expect(")");
                        Node a = statement();
                        // A ';' before "else" is tolerated.
                        if (peek().is(";") && peek(1).kind() == Lexer.Kind.NAME
                                && peek(1).is("else")) {
                            next();
                        }
                        // With no else, the missing branch is passed as null.
                        Node b = acceptWord("else") ? statement() : null;
                        return new Node.If(c, a, b);
                    }
                    case "while" -> {
                        next();
                        expect("(");
                        Node c = expression();
                        expect(")");
                        // Init and increment are null; the last argument is false here and true
                        // for do, the only difference between the two loops.
                        return new Node.Loop(null, c, null, statement(), false);
                    }
                    case "do" -> {
                        next();
                        Node body = statement();
                        // The semicolon between body and while is optional, so "do a=a+1; while
                        // (a<5)" and "do {a=a+1} while (a<5)" both parse.
                        accept(";");
                        if (!acceptWord("while")) {
                            throw new FormulaException("Expected 'while' after 'do'"
                                    + " at " + peek().pos() + found());
                        }
                        expect("(");
                        Node c = expression();
                        expect(")");
                        return new Node.Loop(null, c, null, body, true);
                    }
                    case "for" -> {
                        return forStatement();
                    }
                    case "break" -> {
                        next();
                        return new Node.Jump(Formula.Run.BREAK, null);
                    }
                    case "continue" -> {
                        next();
                        return new Node.Jump(Formula.Run.CONTINUE, null);
                    }
                    case "return" -> {
                        next();
                        Lexer.Token n = peek();
                        // A bare return has no expression when END, ";" or "}" follows it.
                        boolean empty = n.kind() == Lexer.Kind.END || n.is(";") || n.is("}");
                        return new Node.Jump(Formula.Run.RETURN, empty ? null : expression());
                    }
                    case "else" -> throw new FormulaException("'else' at " + k.pos()
                            + " without an 'if'");
                    case "switch", "case", "default" -> throw new FormulaException(
                            "'" + k.text() + "' is not supported: use if and else");
                    // Any other name, including a function name, falls through to the expression
                    // parser.
                    default -> {
                    }
                }
            }
            return expression();
        } finally {
            depth--;
        }
    }

    /** {@code for (i = e1, e2) body} or the C form {@code for (init; cond; inc) body}. */
    private Node forStatement() throws FormulaException {
        next();
        expect("(");
        // Two tokens of lookahead pick out the candidate range form; the cursor is saved so the C
        // form can be tried again from the same place.
        if (peek().kind() == Lexer.Kind.NAME && peek(1).is("=")) {
            int save = i;
            Lexer.Token name = next();
            next();
            Node from = expression();
            // Only a comma after the first expression marks the range form, as in "for (i = 1, 10)
            // body".
            if (accept(",")) {
                Node to = expression();
                expect(")");
                // The lookup cannot miss: declare() already gave a slot to the name because "="
                // follows it.
                return new Node.Range(slots.get(name.text()), from, to, statement());
            }
            // The C form then reads "i = 0" again from the start as an ordinary assignment
            // expression.
            i = save;
        }
        // Each of the three parts may be empty, so "for (;;) body" gives a loop with null init,
        // cond and inc.
        Node init = peek().is(";") ? null : expression();
        expect(";");
        Node cond = peek().is(";") ? null : expression();
        expect(";");
        Node inc = peek().is(")") ? null : expression();
        expect(")");
        return new Node.Loop(init, cond, inc, statement(), false);
    }

    private Node expression() throws FormulaException {
        enter();
        try {
            return assignment();
        } finally {
            depth--;
        }
    }

    /**
     * Assignment sits above the ternary and groups to the right:
     * {@code a = b = c}. Only a plain variable can be assigned.
     */
    private Node assignment() throws FormulaException {
        // The first token is kept because a parenthesized name also comes back as a bare Var;
        // requiring a NAME start rejects "(a) = 1".
        Lexer.Token start = peek();
        Node left = ternary();
        Lexer.Token op = peek();
        if (op.kind() == Lexer.Kind.OP && ASSIGN.contains(op.text())) {
            if (left instanceof Node.Var v && start.kind() == Lexer.Kind.NAME) {
                next();
                // Recursing into assignment() makes "a = b = c" parse as a = (b = c).
                Node value = assignment();
                // The operator is reduced to one character: 0 for "=", '^' for "**=", otherwise
                // its first character, so "+=" gives '+' and "^=" and "**=" give the same '^'.
                char c = op.text().equals("=") ? 0
                        : op.text().equals("**=") ? '^' : op.text().charAt(0);
                return new Node.Assign(v.slot, c, value);
            }
            throw new FormulaException("Only a variable can be changed with '"
                    + op.text() + "' (at " + op.pos() + ")");
        }
        return left;
    }

    /** The conditional {@code c ? a : b}; its branches may be assignments. */
    private Node ternary() throws FormulaException {
        Node c = or();
        if (accept("?")) {
            // Both branches are parsed as assignments, so "c ? a = 1 : b = 2" is accepted and "a ?
            // b : c ? d : e" groups as a ? b : (c ? d : e).
            Node a = assignment();
            expect(":");
            Node b = assignment();
            return new Node.Cond(c, a, b);
        }
        return c;
    }

    private Node or() throws FormulaException {
        Node a = and();
        while (accept("||")) a = new Node.Or(a, and());
        return a;
    }

    private Node and() throws FormulaException {
        Node a = equality();
        while (accept("&&")) a = new Node.And(a, equality());
        return a;
    }

    private Node equality() throws FormulaException {
        Node a = relational();
        while (true) {
            // "==", "!=" and "~=" group to the left.
            if (accept("==")) a = new Node.Binary(Node.Binary.EQ, a, relational());
            else if (accept("!="))
                a = new Node.Binary(Node.Binary.NE, a, relational());
            else if (accept("~="))
                a = new Node.Binary(Node.Binary.NEAR, a, relational());
            else return a;
        }
    }

    private Node relational() throws FormulaException {
        Node a = shift();
        while (true) {
            // Comparisons chain to the left, so "a < b < c" becomes (a < b) < c.
            if (accept("<=")) a = new Node.Binary(Node.Binary.LE, a, shift());
            else if (accept(">=")) a = new Node.Binary(Node.Binary.GE, a, shift());
            else if (accept("<")) a = new Node.Binary(Node.Binary.LT, a, shift());
            else if (accept(">")) a = new Node.Binary(Node.Binary.GT, a, shift());
            else return a;
        }
    }

    private Node shift() throws FormulaException {
        Node a = additive();
        while (true) {
            // Shifts sit between comparisons and sums, so "1 << 2 + 1" parses as 1 << (2 + 1).
            if (accept("<<")) a = new Node.Binary(Node.Binary.SHL, a, additive());
            else if (accept(">>")) a = new Node.Binary(Node.Binary.SHR, a, additive());
            else return a;
        }
    }

    private Node additive() throws FormulaException {
        Node a = multiplicative();
        while (true) {
            if (accept("+")) a = new Node.Binary(Node.Binary.ADD, a, multiplicative());
            else if (accept("-")) a = new Node.Binary(Node.Binary.SUB, a, multiplicative());
            else return a;
        }
    }

    private Node multiplicative() throws FormulaException {
        Node a = power();
        while (true) {
            if (accept("*")) a = new Node.Binary(Node.Binary.MUL, a, power());
            else if (accept("/")) a = new Node.Binary(Node.Binary.DIV, a, power());
            else if (accept("%")) a = new Node.Binary(Node.Binary.MOD, a, power());
            else return a;
        }
    }

    /** {@code ^} and {@code **} are the same operator, grouping to the right. */
    private Node power() throws FormulaException {
        // The left operand comes from unary(), so a sign binds tighter than the power: "-2^2"
        // becomes (-2)^2, and "2^3^2" becomes 2^(3^2).
        Node a = unary();
        if (accept("^") || accept("**")) {
            // Each further "^" in a tower costs one level, so a long tower reaches MAX_DEPTH
            // rather than the end of the stack.
            enter();
            try {
                return new Node.Binary(Node.Binary.POW, a, power());
            } finally {
                depth--;
            }
        }
        return a;
    }

    /** Prefix sign and operators, and prefix {@code ++}/{@code --}. */
    private Node unary() throws FormulaException {
        Lexer.Token k = peek();
        if (k.kind() == Lexer.Kind.OP) {
            switch (k.text()) {
                // A prefix operator recurses into unary(), so signs stack, as in "- -x", with one
                // depth level each.
                case "-", "+", "!", "~" -> {
                    next();
                    enter();
                    try {
                        return new Node.Unary(k.text().charAt(0), unary());
                    } finally {
                        depth--;
                    }
                }
                case "++", "--" -> {
                    next();
                    // declare() gave a slot to any name after "++" or "--" and rejected constants
                    // there, so in practice this fails only for non-names such as "++5".
                    Lexer.Token name = next();
                    if (name.kind() == Lexer.Kind.NAME && slots.containsKey(name.text())) {
                        return new Node.Step(slots.get(name.text()),
                                k.is("++") ? 1 : -1, true);
                    }
                    throw new FormulaException("'" + k.text() + "' at " + k.pos()
                            + " needs a variable after it");
                }
                default -> {
                }
            }
        }
        return postfix();
    }

    /**
     * Postfix {@code ++}/{@code --} and factorial {@code !}. A {@code !}
     * is a factorial only when what comes next does not start an operand.
     */
    private Node postfix() throws FormulaException {
        // As in assignment(), the first token must be a name, so "(a)++" is rejected even though
        // it parses to a Var.
        Lexer.Token start = peek();
        Node a = primary();
        while (true) {
            Lexer.Token k = peek();
            if (k.kind() == Lexer.Kind.OP && (k.is("++") || k.is("--"))) {
                if (!(a instanceof Node.Var v) || start.kind() != Lexer.Kind.NAME) {
                    throw new FormulaException("'" + k.text() + "' at " + k.pos()
                            + " needs a variable before it");
                }
                next();
                a = new Node.Step(v.slot, k.is("++") ? 1 : -1, false);
            } else if (k.kind() == Lexer.Kind.OP && k.is("!")
                    && !startsOperand(peek(1))) {
                next();
                a = new Node.Factorial(a);
            } else {
                return a;
            }
        }
    }

    /** Whether {@code k} can start an operand: a number, a name or {@code (}. */
    private static boolean startsOperand(Lexer.Token k) {
        return k.kind() == Lexer.Kind.NUM || k.kind() == Lexer.Kind.NAME
                || (k.kind() == Lexer.Kind.OP && k.is("("));
    }

    private Node primary() throws FormulaException {
        Lexer.Token k = next();
        switch (k.kind()) {
            case NUM -> {
                return new Node.Num(k.value());
            }
            case NAME -> {
                String n = k.text();
                // A keyword in an operand position, as in "a = if", is refused here.
                if (KEYWORDS.contains(n)) {
                    throw new FormulaException("Unexpected '" + n + "' at " + k.pos());
                }
                // A following parenthesis always means a call, even for a variable name, so "a(1)"
                // is never a product.
                if (peek().kind() == Lexer.Kind.OP && peek().is("(")) {
                    return call(k);
                }
                // Slots come before constants, so an input named e or pi hides the constant value.
                Integer slot = slots.get(n);
                if (slot != null) return new Node.Var(slot);
                Double c = CONSTANTS.get(n);
                if (c != null) return new Node.Num(c);
                List<String> known = new ArrayList<>(slots.keySet());
                known.addAll(CONSTANTS.keySet());
                String lower = n.toLowerCase(Locale.ROOT);
                // For example, "X" where x is a slot gets the lowercase hint instead of the
                // general suggestion.
                if (!lower.equals(n) && (slots.containsKey(lower) || CONSTANTS.containsKey(lower))) {
                    throw new FormulaException("Unknown variable '" + n + "' at " + k.pos()
                            + " (names are lowercase: '" + lower + "')");
                }
                // The inputs are sorted because a HashSet has no stable order, so the message
                // reads the same every time.
                throw new FormulaException("Unknown variable '" + n + "' at " + k.pos()
                        + Issues.hint(n, known)
                        + (inputs.isEmpty() ? ""
                        : ". You can use " + String.join(", ", inputs.stream().sorted().toList())
                        + " and your own (a = 1)"));
            }
            case OP -> {
                // The group leaves no node of its own: the inner expression is returned as it is.
                if (k.is("(")) {
                    enter();
                    try {
                        Node e = expression();
                        expect(")");
                        return e;
                    } finally {
                        depth--;
                    }
                }
                if (k.is(")")) {
                    throw new FormulaException("Unexpected ')' at " + k.pos()
                            + " (one too many?)");
                }
                throw new FormulaException("Unexpected '" + k.text()
                        + "' at " + k.pos());
            }
            // Any other token kind, which in practice is the end of the tokens, means an operand
            // is missing.
            default -> throw new FormulaException(
                    "The formula ends too soon: something is missing at " + k.pos());
        }
    }

    /**
     * Call of {@code name}: {@code rotate} and {@code swap} are built in,
     * other functions come from the {@code Functions} registry.
     */
    private Node call(Lexer.Token name) throws FormulaException {
        // Lookups use the lowercased name, so "SIN(x)" finds "sin", while the unknown-function
        // message shows the name as written.
        String n = name.text().toLowerCase(Locale.ROOT);
        expect("(");
        List<Node> args = new ArrayList<>();
        List<Lexer.Token> starts = new ArrayList<>();
        // An empty list such as "f()" yields zero arguments, and the arity check then judges it.
        if (!accept(")")) {
            do {
                // The first token of each argument is kept for the bare-name check below.
                starts.add(peek());
                args.add(expression());
            } while (accept(","));
            expect(")");
        }
        if (n.equals("rotate") || n.equals("swap")) {
            int want = n.equals("rotate") ? 3 : 2;
            if (args.size() != want) {
                throw new FormulaException(n + " at " + name.pos() + " takes " + want
                        + " values, not " + args.size());
            }
            // Both changed arguments must be written as bare names, so "swap(x, 2)" and "swap((x),
            // z)" fail here.
            if (!(args.get(0) instanceof Node.Var a)
                    || !(args.get(1) instanceof Node.Var b)
                    || starts.get(0).kind() != Lexer.Kind.NAME
                    || starts.get(1).kind() != Lexer.Kind.NAME) {
                throw new FormulaException(n + " at " + name.pos()
                        + " changes two variables: write their names, like " + n
                        + (want == 3 ? "(x, z, pi/4)" : "(x, z)"));
            }
            // Rotate passes its third argument as the angle; swap passes null.
            return new Node.Pair(a.slot, b.slot, want == 3 ? args.get(2) : null);
        }
        Functions.Fn fn = Functions.find(n);
        if (fn == null) {
            // A non-null reason from Functions.missing is a more specific message and takes
            // precedence over the generic hint.
            String why = Functions.missing(n);
            if (why != null) throw new FormulaException(why);
            throw new FormulaException("Unknown function '" + name.text()
                    + "' at " + name.pos() + Issues.hint(n, Functions.names()));
        }
        if (args.size() < fn.min || args.size() > fn.max) {
            // A max of 64 or more reads as open-ended: min 1 and max 64 gives "1 or more", and min
            // 1 and max 2 gives "1 or 2".
            String want = fn.min == fn.max ? String.valueOf(fn.min)
                    : fn.max >= 64 ? fn.min + " or more"
                    : fn.min + " or " + fn.max;
            // "value" is singular only when the requirement is exactly "1".
            throw new FormulaException(n + " at " + name.pos() + " takes " + want
                    + " value" + (want.equals("1") ? "" : "s")
                    + ", not " + args.size());
        }
        return new Node.Call(fn, args.toArray(Node[]::new));
    }
}
