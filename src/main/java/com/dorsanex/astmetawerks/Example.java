/*
 * Parses a small class from a string and prints the static type of each binary expression in it.
 * The symbol solver must be installed on the shared StaticJavaParser configuration before parse,
 * or calculateResolvedType has nothing to resolve with.
 */
package com.dorsanex.astmetawerks;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.resolution.types.ResolvedType;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;

public class Example {

    public static void main(String[] args) {
        CombinedTypeSolver combinedTypeSolver = new CombinedTypeSolver();
        combinedTypeSolver.add(new ReflectionTypeSolver());
        JavaSymbolSolver symbolSolver = new JavaSymbolSolver(combinedTypeSolver);
        StaticJavaParser.getParserConfiguration().setSymbolResolver(symbolSolver);

        CompilationUnit cu = StaticJavaParser.parse("class X { int x() { return 1 + 1.0 - 5; } }");

        // "1 + 1.0 - 5" parses as (1 + 1.0) - 5, so two BinaryExpr nodes are found, and Java's
        // numeric promotion makes both resolve to double.
        cu.findAll(BinaryExpr.class).forEach(be -> {
            ResolvedType resolvedType = be.calculateResolvedType();
            System.out.println(be + " is a: " + resolvedType);
        });
    }
}
