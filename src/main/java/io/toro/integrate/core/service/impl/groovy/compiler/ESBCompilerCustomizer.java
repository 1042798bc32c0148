/*
 * During Groovy compilation, it checks each method parameter that carries both ApiParam and
 * ValueOptions. It copies the ValueOptions list into ApiParam's allowableValues as a comma-joined
 * string. The copy is skipped when othersAllowed is anything but false, or when allowableValues is
 * already set.
 */
package io.toro.integrate.core.service.impl.groovy.compiler;

import com.toro.annotation.customizer.AnnotationCompilationCustomiser;

import io.swagger.annotations.ApiParam;
import io.toro.integrate.core.service.annotation.ValueOptions;

import org.codehaus.groovy.ast.AnnotatedNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.ListExpression;

public class ESBCompilerCustomizer extends AnnotationCompilationCustomiser {

	@Override
	protected void addAnnotations(AnnotatedNode node) {
		
		if (node instanceof MethodNode) {
			MethodNode methodNode = (MethodNode) node;
			Parameter[] parameters = methodNode.getParameters();
			if (parameters != null) {
				for (Parameter param : parameters) {
					addParameterAnnotations(param);
				}
			}
		}
	}
	private void addParameterAnnotations(Parameter node) {
		AnnotationNode apiParam = getAnnotation(node, ApiParam.class);
		AnnotationNode valueOptions = getAnnotation(node, ValueOptions.class);
		if (valueOptions != null && apiParam != null) {
			// An absent member counts as the annotation default of false; only the literal text
			// "false" passes otherwise.
			if (valueOptions.getMember("othersAllowed") == null 
					|| "false".equals(valueOptions.getMember("othersAllowed").getText())) {
				if (apiParam.getMember("allowableValues") == null) {
					Expression exp = valueOptions.getMember("value");
					// Only a list literal is copied; a single value written as value="a" is a
					// ConstantExpression and is skipped.
					if (exp != null && exp instanceof ListExpression) {
						ListExpression lExp = (ListExpression)exp;
						String val = "";
						for (Expression e : lExp.getExpressions()) {
							val+=","+e.getText();
						}
						// Drops the leading comma, so ["a","b"] becomes "a,b"; [] stays "".
						val = val.isEmpty() ? val : val.substring(1);
						apiParam.setMember("allowableValues", new ConstantExpression(val));
					}
				}
			}
		}
	}
}
