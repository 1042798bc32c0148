// Stand-in for the maker's compiler-support module (com.toro.annotation), which is not in this
// repository: a Groovy compilation customizer that hands every method of the compiled classes to
// addAnnotations, so that a subclass can add or change annotations.
package com.toro.annotation.customizer;

import org.codehaus.groovy.ast.AnnotatedNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;

public abstract class AnnotationCompilationCustomiser extends CompilationCustomizer {

    protected AnnotationCompilationCustomiser() {
        super(CompilePhase.CANONICALIZATION);
    }

    @Override
    public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
        addAnnotations(classNode);
        classNode.getMethods().forEach(this::addAnnotations);
    }

    protected abstract void addAnnotations(AnnotatedNode node);

    protected AnnotationNode getAnnotation(AnnotatedNode node, Class<?> type) {
        return node.getAnnotations().stream()
                .filter(a -> a.getClassNode().getName().equals(type.getName()))
                .findFirst().orElse(null);
    }
}
