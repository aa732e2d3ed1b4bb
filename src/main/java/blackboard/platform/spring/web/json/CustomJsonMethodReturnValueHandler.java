/*
 * Writes the results of controller methods annotated with ResponseFilter as a response body, using
 * the message converters inherited from Spring's body processor. A ResponseEntity result is
 * unpacked first: its status and headers go onto the servlet response, and its body takes the
 * place of the return value. When the helper reports that filtering applies, the remaining value
 * is wrapped with the merged field list before conversion. A null value skips the converter write.
 */
package blackboard.platform.spring.web.json;

import blackboard.platform.spring.web.annotations.ResponseFilter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

class CustomJsonMethodReturnValueHandler extends RequestResponseBodyMethodProcessor {
    public CustomJsonMethodReturnValueHandler(List<HttpMessageConverter<?>> converters) {
        super(converters);
    }

    public boolean supportsReturnType(MethodParameter returnType) {
        // Only methods carrying ResponseFilter are claimed here, so every other return type is
        // left to the other registered handlers.
        return returnType.getMethodAnnotation(ResponseFilter.class) != null;
    }

    public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer, NativeWebRequest webRequest) throws IOException, HttpMediaTypeNotAcceptableException {
        // The request is marked handled before anything else, so no view is resolved even when the
        // body turns out null and nothing gets written.
        mavContainer.setRequestHandled(true);
        ServletServerHttpRequest inputMessage = this.createInputMessage(webRequest);
        ServletServerHttpResponse outputMessage = this.createOutputMessage(webRequest);
        returnValue = this.handleResponseEntity(returnValue, outputMessage);
        // Unpacking must come first; otherwise the wrapper would hold the ResponseEntity itself
        // instead of its body.
        returnValue = this.wrapTarget(returnValue);
        if (null != returnValue) {
            this.writeWithMessageConverters(returnValue, returnType, inputMessage, outputMessage);
        }

    }

    private Object handleResponseEntity(Object returnValue, ServletServerHttpResponse outputMessage) throws IOException {
        if (!(returnValue instanceof ResponseEntity)) {
            return returnValue;
        } else {
            ResponseEntity<?> responseEntity = (ResponseEntity)returnValue;
            outputMessage.setStatusCode(responseEntity.getStatusCode());
            HttpHeaders entityHeaders = responseEntity.getHeaders();
            if (!entityHeaders.isEmpty()) {
                // putAll replaces response headers that share a name with an entity header rather
                // than appending to them.
                outputMessage.getHeaders().putAll(entityHeaders);
            }

            Object body = responseEntity.getBody();
            if (null == body) {
                // Commits status and headers even though there is no body to write
                outputMessage.getBody();
                return null;
            } else {
                return body;
            }
        }
    }

    private Object wrapTarget(Object returnValue) {
        if (null == returnValue) {
            return null;
        } else {
            // The helper is called without any arguments, so whether filtering applies and which
            // fields survive depend only on its own state.
            CustomJsonResponseFilterHelperEx helper = CustomJsonResponseFilterHelperEx.Factory.getInstance();
            boolean isFilteringRequired = helper.isFilteringRequired();
            if (!isFilteringRequired) {
                return returnValue;
            } else {
                Collection<ResponseFilterField> fieldsToShow = helper.mergeFields();
                // The converters serialize this wrapper, which carries the original value together
                // with the fields to show.
                return new ResponseFilterWrapper(returnValue, fieldsToShow);
            }
        }
    }
}
