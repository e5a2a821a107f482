-- Stand-in: the SQL Server (PATINDEX, LEN) and Oracle (TO_DATE) functions that the given SQL
-- calls and H2, the stand-in database, lacks.

-- PATINDEX(pattern, text): 1-based position of the first match of a LIKE pattern
-- (with [..] and [^..] sets), 0 when there is none.
CREATE ALIAS PATINDEX AS $$
Integer patindex(String pattern, String text) {
    if (pattern == null || text == null) return null;
    boolean anyStart = pattern.startsWith("%");
    boolean anyEnd = pattern.length() > 1 && pattern.endsWith("%");
    String body = pattern.substring(anyStart ? 1 : 0, pattern.length() - (anyEnd ? 1 : 0));
    StringBuilder re = new StringBuilder(anyStart ? "" : "^");
    for (int i = 0; i < body.length(); i++) {
        char c = body.charAt(i);
        int close = body.indexOf(']', i + 1);
        if (c == '[' && close > 0) {
            re.append(body, i, close + 1);
            i = close;
        } else if (c == '%') {
            re.append(".*");
        } else if (c == '_') {
            re.append('.');
        } else {
            re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
        }
    }
    java.util.regex.Matcher m = java.util.regex.Pattern.compile(re + (anyEnd ? "" : "$"), java.util.regex.Pattern.DOTALL).matcher(text);
    return m.find() ? m.start() + 1 : 0;
}
$$;

-- LEN(text): the length without trailing blanks.
CREATE ALIAS LEN AS $$
Integer len(String text) {
    return text == null ? null : text.replaceAll(" +$", "").length();
}
$$;

-- TO_DATE(text, format): the date that text gives in an Oracle format such as 'yyyy-mm-dd'.
CREATE ALIAS TO_DATE AS $$
java.sql.Date toDate(String text, String format) throws java.text.ParseException {
    if (text == null) return null;
    String javaFormat = format.toLowerCase().replace("mm", "MM");
    return new java.sql.Date(new java.text.SimpleDateFormat(javaFormat).parse(text).getTime());
}
$$;
