// Stand-in for the action camera vendor SDK's stream provider interface (a type only).
package com.evsalor.pancam.customer.stream;

public interface ICatchIStreamProvider {
}
