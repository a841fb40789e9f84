/* The lexer of Quandary; the build generates parser.Lexer from it. */
package parser;

import interpreter.Interpreter;

import java_cup.runtime.ComplexSymbolFactory;
import java_cup.runtime.ComplexSymbolFactory.Location;
import java_cup.runtime.Symbol;

%%

%public
%final
%class Lexer
%cup
%line
%column

%{
  private ComplexSymbolFactory symbolFactory;

  public Lexer(java.io.Reader in, ComplexSymbolFactory symbolFactory) {
    this(in);
    this.symbolFactory = symbolFactory;
  }

  /**
   * Makes a token whose left and right positions are the line it is on, which is what the parser's
   * locations report.
   */
  private Symbol symbol(int id, Object value) {
    Location left = new Location(yyline + 1, yycolumn + 1, yyline + 1);
    Location right = new Location(yyline + 1, yycolumn + yylength(), yyline + 1);
    return symbolFactory.newSymbol(SymbolConstants.terminalNames[id], id, left, right, value);
  }

  private Symbol symbol(int id) {
    return symbol(id, null);
  }
%}

%eofval{
  return symbol(SymbolConstants.EOF);
%eofval}

%%

"int"       { return symbol(SymbolConstants.INT); }
"Ref"       { return symbol(SymbolConstants.REF); }
"Q"         { return symbol(SymbolConstants.Q); }
"mutable"   { return symbol(SymbolConstants.MUTABLE); }
"if"        { return symbol(SymbolConstants.IF); }
"else"      { return symbol(SymbolConstants.ELSE); }
"return"    { return symbol(SymbolConstants.RETURN); }
"free"      { return symbol(SymbolConstants.FREE); }
"nil"       { return symbol(SymbolConstants.NIL); }

"("         { return symbol(SymbolConstants.LPAREN); }
")"         { return symbol(SymbolConstants.RPAREN); }
"{"         { return symbol(SymbolConstants.LBRACE); }
"}"         { return symbol(SymbolConstants.RBRACE); }
"["         { return symbol(SymbolConstants.LBRACKET); }
"]"         { return symbol(SymbolConstants.RBRACKET); }
";"         { return symbol(SymbolConstants.SEMI); }
","         { return symbol(SymbolConstants.COMMA); }
"="         { return symbol(SymbolConstants.ASSIGN); }
"+"         { return symbol(SymbolConstants.PLUS); }
"-"         { return symbol(SymbolConstants.MINUS); }
"*"         { return symbol(SymbolConstants.TIMES); }
"."         { return symbol(SymbolConstants.DOT); }
"!"         { return symbol(SymbolConstants.NOT); }
"&&"        { return symbol(SymbolConstants.AND); }
"||"        { return symbol(SymbolConstants.OR); }
"=="        { return symbol(SymbolConstants.EQ); }
"!="        { return symbol(SymbolConstants.NE); }
"<"         { return symbol(SymbolConstants.LT); }
"<="        { return symbol(SymbolConstants.LE); }
">"         { return symbol(SymbolConstants.GT); }
">="        { return symbol(SymbolConstants.GE); }

[0-9]+                  { return symbol(SymbolConstants.INTCONST, Long.valueOf(yytext())); }
[a-zA-Z_][a-zA-Z0-9_]*  { return symbol(SymbolConstants.IDENT, yytext()); }

"/*" ~"*/"              { /* comment */ }
"//" [^\r\n]*           { /* comment */ }
[ \t\r\n\f]+            { /* white space */ }

[^]  { Interpreter.exitWithMessage("Lexical error: unexpected character " + yytext() + " at line " + (yyline + 1), 1); }
