/*
 * A C# grammar written for this project: the part of the language its scanner and rules read
 * (using directives, namespaces, types, members, statements and expressions). Parsing starts at
 * compilation_unit; CSharpLexer and CSharpParser are generated from it by the build.
 */
grammar CSharp;

compilation_unit : using_directive* namespace_member* EOF ;

using_directive : USING STATIC? (identifier '=')? qualified_name ';' ;

namespace_member : namespace_declaration | type_declaration ;

namespace_declaration
    : NAMESPACE qualified_name '{' using_directive* namespace_member* '}' ';'?
    | NAMESPACE qualified_name ';'
    ;

type_declaration : attributes? modifier* (class_declaration | interface_declaration | enum_declaration | delegate_declaration) ;

class_declaration : (CLASS | STRUCT | RECORD) identifier type_parameters? parameter_list? base_list? constraint* class_body ';'? ;

interface_declaration : INTERFACE identifier type_parameters? base_list? constraint* class_body ';'? ;

enum_declaration : ENUM identifier base_list? '{' (enum_member (',' enum_member)* ','?)? '}' ';'? ;

enum_member : attributes? identifier ('=' expression)? ;

delegate_declaration : DELEGATE type_ identifier type_parameters? parameter_list constraint* ';' ;

base_list : ':' type_ (',' type_)* ;

type_parameters : '<' identifier (',' identifier)* '>' ;

constraint : WHERE identifier ':' constraint_item (',' constraint_item)* ;

constraint_item : CLASS | STRUCT | NEW '(' ')' | type_ ;

class_body : '{' member_declaration* '}' ;

member_declaration
    : attributes? modifier* (class_declaration | interface_declaration | enum_declaration | delegate_declaration
      | constructor_declaration | method_declaration | property_declaration | field_declaration)
    ;

constructor_declaration : '~'? identifier parameter_list (':' (BASE | THIS) argument_list)? body ;

method_declaration : type_ (type_ '.')? identifier type_parameters? parameter_list constraint* body ;

property_declaration
    : type_ identifier '{' accessor+ '}' ('=' expression ';')?
    | type_ identifier '=>' expression ';'
    | type_ THIS '[' parameter (',' parameter)* ']' '{' accessor+ '}'
    ;

accessor : attributes? modifier* (GET | SET | INIT | ADD | REMOVE) body ;

field_declaration : (CONST | EVENT)? type_ variable_declarator (',' variable_declarator)* ';' ;

variable_declarator : identifier ('=' (expression | array_initializer))? ;

body : block | '=>' expression ';' | ';' ;

parameter_list : '(' (parameter (',' parameter)*)? ')' ;

parameter : attributes? (REF | OUT | IN | PARAMS | THIS)? type_ identifier ('=' expression)? ;

attributes : ('[' attribute (',' attribute)* ']')+ ;

attribute : (identifier ':')? qualified_name argument_list? ;

modifier
    : PUBLIC | PRIVATE | PROTECTED | INTERNAL | STATIC | READONLY | ABSTRACT | VIRTUAL | OVERRIDE
    | SEALED | ASYNC | PARTIAL | EXTERN | UNSAFE | NEW | VOLATILE
    ;

type_ : (qualified_name type_arguments? ('.' identifier type_arguments?)* | '(' type_ identifier? (',' type_ identifier?)+ ')') '?'? ('[' ','* ']')* ;

type_arguments : '<' type_ (',' type_)* '>' ;

qualified_name : identifier ('.' identifier)* | VAR_TYPE ;

block : '{' statement* '}' ;

statement
    : block                                                                             #blockStatement
    | local_declaration ';'                                                             #declarationStatement
    | IF '(' expression ')' statement (ELSE statement)?                                 #ifStatement
    | WHILE '(' expression ')' statement                                                #whileStatement
    | DO statement WHILE '(' expression ')' ';'                                         #doStatement
    | FOR '(' (local_declaration | expression_list)? ';' expression? ';' expression_list? ')' statement #forStatement
    | AWAIT? FOREACH '(' type_ identifier IN expression ')' statement                   #foreachStatement
    | SWITCH '(' expression ')' '{' switch_section* '}'                                 #switchStatement
    | TRY block catch_clause* (FINALLY block)?                                          #tryStatement
    | RETURN expression? ';'                                                            #returnStatement
    | THROW expression? ';'                                                             #throwStatement
    | BREAK ';'                                                                         #breakStatement
    | CONTINUE ';'                                                                      #continueStatement
    | USING '(' (local_declaration | expression) ')' statement                          #usingStatement
    | USING local_declaration ';'                                                       #usingDeclaration
    | LOCK '(' expression ')' statement                                                 #lockStatement
    | YIELD (RETURN expression | BREAK) ';'                                             #yieldStatement
    | expression ';'                                                                    #expressionStatement
    | ';'                                                                               #emptyStatement
    ;

local_declaration : CONST? type_ variable_declarator (',' variable_declarator)* ;

switch_section : ((CASE expression | DEFAULT) ':')+ statement* ;

catch_clause : CATCH ('(' type_ identifier? ')')? (WHEN '(' expression ')')? block ;

expression_list : expression (',' expression)* ;

expression
    : primary                                                           #primaryExpression
    | expression ('.' | '?.') identifier type_arguments?                 #memberAccess
    | expression argument_list                                           #invocation
    | expression '[' expression_list ']'                                 #elementAccess
    | expression ('++' | '--' | '!')                                     #postfixExpression
    | ('+' | '-' | '!' | '~' | '++' | '--' | AWAIT) expression            #unaryExpression
    | '(' type_ ')' expression                                           #castExpression
    | expression ('*' | '/' | '%') expression                            #multiplicative
    | expression ('+' | '-') expression                                  #additive
    | expression ('<<' | '>' '>') expression                             #shift
    | expression ('<' | '>' | '<=' | '>=') expression                    #relational
    | expression (IS | AS) type_ identifier?                             #typeTest
    | expression ('==' | '!=') expression                                #equality
    | expression '&' expression                                          #bitAnd
    | expression '^' expression                                          #bitXor
    | expression '|' expression                                          #bitOr
    | expression '&&' expression                                         #logicalAnd
    | expression '||' expression                                         #logicalOr
    | expression '??' expression                                         #nullCoalescing
    | <assoc=right> expression '?' expression ':' expression             #conditional
    | (parameter_list | identifier) '=>' (expression | block)            #lambda
    | <assoc=right> expression assignment_operator expression            #assignment
    ;

assignment_operator : '=' | '+=' | '-=' | '*=' | '/=' | '%=' | '&=' | '|=' | '^=' | '??=' ;

primary
    : literal
    | identifier type_arguments?
    | THIS
    | BASE
    | '(' expression ')'
    | NEW type_? argument_list? (object_initializer | array_initializer)?
    | TYPEOF '(' type_ ')'
    | NAMEOF '(' expression ')'
    | DEFAULT ('(' type_ ')')?
    | type_ '.' identifier
    ;

object_initializer : '{' (initializer_item (',' initializer_item)* ','?)? '}' ;

initializer_item : identifier '=' (expression | object_initializer) | expression ;

array_initializer : '{' (expression (',' expression)* ','?)? '}' ;

argument_list : '(' (argument (',' argument)*)? ')' ;

argument : (identifier ':')? (REF | OUT | IN)? (VAR_TYPE identifier | type_ identifier | expression) ;

literal : INTEGER | REAL | STRING | VERBATIM_STRING | INTERPOLATED_STRING | CHARACTER | TRUE | FALSE | NULL ;

identifier
    : IDENTIFIER | GET | SET | INIT | ADD | REMOVE | VAR_TYPE | WHERE | WHEN | RECORD | PARTIAL | ASYNC | YIELD | NAMEOF
    ;

ABSTRACT : 'abstract' ; ADD : 'add' ; AS : 'as' ; ASYNC : 'async' ; AWAIT : 'await' ; BASE : 'base' ;
BREAK : 'break' ; CASE : 'case' ; CATCH : 'catch' ; CLASS : 'class' ; CONST : 'const' ;
VOLATILE : 'volatile' ; CONTINUE : 'continue' ; DEFAULT : 'default' ; DELEGATE : 'delegate' ;
DO : 'do' ; ELSE : 'else' ; ENUM : 'enum' ; EVENT : 'event' ; EXTERN : 'extern' ; FALSE : 'false' ;
FINALLY : 'finally' ; FOR : 'for' ; FOREACH : 'foreach' ; GET : 'get' ; IF : 'if' ; IN : 'in' ;
INIT : 'init' ; INTERFACE : 'interface' ; INTERNAL : 'internal' ; IS : 'is' ; LOCK : 'lock' ;
NAMEOF : 'nameof' ; NAMESPACE : 'namespace' ; NEW : 'new' ; NULL : 'null' ; OUT : 'out' ;
OVERRIDE : 'override' ; PARAMS : 'params' ; PARTIAL : 'partial' ; PRIVATE : 'private' ;
PROTECTED : 'protected' ; PUBLIC : 'public' ; READONLY : 'readonly' ; RECORD : 'record' ; REF : 'ref' ;
REMOVE : 'remove' ; RETURN : 'return' ; SEALED : 'sealed' ; SET : 'set' ; STATIC : 'static' ;
STRUCT : 'struct' ; SWITCH : 'switch' ; THIS : 'this' ; THROW : 'throw' ; TRUE : 'true' ; TRY : 'try' ;
TYPEOF : 'typeof' ; UNSAFE : 'unsafe' ; USING : 'using' ; VAR_TYPE : 'var' ; VIRTUAL : 'virtual' ;
WHEN : 'when' ; WHERE : 'where' ; WHILE : 'while' ; YIELD : 'yield' ;

IDENTIFIER : '@'? [a-zA-Z_] [a-zA-Z_0-9]* ;
INTEGER : ([0-9] [0-9_]* | '0' [xX] [0-9a-fA-F_]+) [uUlL]* ;
REAL : [0-9]* '.' [0-9]+ ([eE] [+-]? [0-9]+)? [fFdDmM]? | [0-9]+ [fFdDmM] ;
STRING : '"' (~["\\\r\n] | '\\' .)* '"' ;
VERBATIM_STRING : '@"' (~'"' | '""')* '"' ;
INTERPOLATED_STRING : '$"' (~["\\\r\n] | '\\' .)* '"' | '$@"' (~'"' | '""')* '"' ;
CHARACTER : '\'' (~['\\\r\n] | '\\' .)+ '\'' ;

PREPROCESSOR : '#' ~[\r\n]* -> channel(HIDDEN) ;
LINE_COMMENT : '//' ~[\r\n]* -> channel(HIDDEN) ;
BLOCK_COMMENT : '/*' .*? '*/' -> channel(HIDDEN) ;
WS : [ \t\r\n\u000C]+ -> channel(HIDDEN) ;
