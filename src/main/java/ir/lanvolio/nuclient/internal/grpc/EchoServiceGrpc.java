/*
 * Client stubs, a server base class and descriptors for a gRPC service named EchoService with one
 * unary call, echo, whose request and reply are both an EchoServiceOuterClass.Message. The method
 * descriptor and the service descriptor are created lazily once and reused by the stubs and by
 * bindService, so both sides share one full name and one marshaller. Callers choose an async,
 * blocking or ListenableFuture stub over a Channel. A server extends EchoServiceImplBase and
 * overrides echo, and bindService hands incoming calls to MethodHandlers, which dispatches on
 * METHODID_ECHO.
 */
package ir.lanvolio.nuclient.internal.grpc;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Descriptors;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.ServiceDescriptor;
import io.grpc.protobuf.ProtoFileDescriptorSupplier;
import io.grpc.protobuf.ProtoMethodDescriptorSupplier;
import io.grpc.protobuf.ProtoServiceDescriptorSupplier;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;
import io.grpc.stub.annotations.RpcMethod;

public final class EchoServiceGrpc {

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private EchoServiceGrpc() {
    }

    /**
     * Forms the full method name "EchoService/echo" and names the service descriptor.
     */
    public static final String SERVICE_NAME = "EchoService";

    // Static method descriptors that strictly reflect the proto.
    private static volatile MethodDescriptor<EchoServiceOuterClass.Message,
            EchoServiceOuterClass.Message> getEchoMethod;

    /**
     * Returns the shared echo descriptor. The same Message default instance backs both
     * marshallers, because request and reply have one type.
     */
    @RpcMethod(
            fullMethodName = SERVICE_NAME + '/' + "echo",
            requestType = EchoServiceOuterClass.Message.class,
            responseType = EchoServiceOuterClass.Message.class,
            methodType = MethodDescriptor.MethodType.UNARY)
    public static MethodDescriptor<EchoServiceOuterClass.Message,
            EchoServiceOuterClass.Message> getEchoMethod() {
        // The volatile field is read into a local, so an initialised descriptor costs one volatile
        // read and no lock.
        MethodDescriptor<EchoServiceOuterClass.Message, EchoServiceOuterClass.Message> getEchoMethod;
        if ((getEchoMethod = EchoServiceGrpc.getEchoMethod) == null) {
            synchronized (EchoServiceGrpc.class) {
                // The recheck under the lock stops two threads that both saw null from building
                // two descriptors.
                if ((getEchoMethod = EchoServiceGrpc.getEchoMethod) == null) {
                    EchoServiceGrpc.getEchoMethod = getEchoMethod =
                            MethodDescriptor.<EchoServiceOuterClass.Message, EchoServiceOuterClass.Message>newBuilder()
                                    .setType(MethodDescriptor.MethodType.UNARY)
                                    .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "echo"))
                                    .setSampledToLocalTracing(true)
                                    .setRequestMarshaller(ProtoUtils.marshaller(
                                            EchoServiceOuterClass.Message.getDefaultInstance()))
                                    .setResponseMarshaller(ProtoUtils.marshaller(
                                            EchoServiceOuterClass.Message.getDefaultInstance()))
                                    .setSchemaDescriptor(new EchoServiceMethodDescriptorSupplier("echo"))
                                    .build();
                }
            }
        }
        return getEchoMethod;
    }

    /**
     * Creates a new async stub that supports all call types for the service
     */
    public static EchoServiceStub newStub(Channel channel) {
        return new EchoServiceStub(channel);
    }

    /**
     * Creates a new blocking-style stub that supports unary and streaming output calls on the service
     */
    public static EchoServiceBlockingStub newBlockingStub(
            Channel channel) {
        return new EchoServiceBlockingStub(channel);
    }

    /**
     * Creates a new ListenableFuture-style stub that supports unary calls on the service
     */
    public static EchoServiceFutureStub newFutureStub(
            Channel channel) {
        return new EchoServiceFutureStub(channel);
    }

    /**
     * Unless echo is overridden, the client receives status UNIMPLEMENTED.
     */
    public abstract static class EchoServiceImplBase implements BindableService {

        public void echo(EchoServiceOuterClass.Message request,
                         StreamObserver<EchoServiceOuterClass.Message> responseObserver) {
            ServerCalls.asyncUnimplementedUnaryCall(getEchoMethod(), responseObserver);
        }

        /**
         * Marked final so the routing from the echo descriptor to METHODID_ECHO cannot be replaced
         * by subclasses.
         */
        @Override
        public final ServerServiceDefinition bindService() {
            return ServerServiceDefinition.builder(getServiceDescriptor())
                    .addMethod(
                            getEchoMethod(),
                            ServerCalls.asyncUnaryCall(
                                    new MethodHandlers<
                                            EchoServiceOuterClass.Message,
                                            EchoServiceOuterClass.Message>(
                                            this, METHODID_ECHO)))
                    .build();
        }
    }

    public static final class EchoServiceStub extends AbstractStub<EchoServiceStub> {
        private EchoServiceStub(Channel channel) {
            super(channel);
        }

        private EchoServiceStub(Channel channel,
                                CallOptions callOptions) {
            super(channel, callOptions);
        }

        /**
         * Called by AbstractStub's with-style methods to produce a copy that carries new
         * CallOptions.
         */
        @Override
        protected EchoServiceStub build(Channel channel,
                                        CallOptions callOptions) {
            return new EchoServiceStub(channel, callOptions);
        }

        public void echo(EchoServiceOuterClass.Message request,
                         StreamObserver<EchoServiceOuterClass.Message> responseObserver) {
            // The result or the error is delivered asynchronously to responseObserver; this method
            // returns at once.
            ClientCalls.asyncUnaryCall(
                    getChannel().newCall(getEchoMethod(), getCallOptions()), request, responseObserver);
        }
    }

    public static final class EchoServiceBlockingStub extends AbstractStub<EchoServiceBlockingStub> {
        private EchoServiceBlockingStub(Channel channel) {
            super(channel);
        }

        private EchoServiceBlockingStub(Channel channel,
                                        CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected EchoServiceBlockingStub build(Channel channel,
                                                CallOptions callOptions) {
            return new EchoServiceBlockingStub(channel, callOptions);
        }

        public EchoServiceOuterClass.Message echo(EchoServiceOuterClass.Message request) {
            // Waits for the reply and throws a StatusRuntimeException on any non-OK status.
            return ClientCalls.blockingUnaryCall(
                    getChannel(), getEchoMethod(), getCallOptions(), request);
        }
    }

    public static final class EchoServiceFutureStub extends AbstractStub<EchoServiceFutureStub> {
        private EchoServiceFutureStub(Channel channel) {
            super(channel);
        }

        private EchoServiceFutureStub(Channel channel,
                                      CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected EchoServiceFutureStub build(Channel channel,
                                              CallOptions callOptions) {
            return new EchoServiceFutureStub(channel, callOptions);
        }

        public ListenableFuture<EchoServiceOuterClass.Message> echo(
                EchoServiceOuterClass.Message request) {
            // The future fails with the status exception if the call does not end with OK.
            return ClientCalls.futureUnaryCall(
                    getChannel().newCall(getEchoMethod(), getCallOptions()), request);
        }
    }

    /**
     * The only id; the switches in MethodHandlers must have a case for it.
     */
    private static final int METHODID_ECHO = 0;

    private static final class MethodHandlers<Req, Resp> implements
            ServerCalls.UnaryMethod<Req, Resp>,
            ServerCalls.ServerStreamingMethod<Req, Resp>,
            ServerCalls.ClientStreamingMethod<Req, Resp>,
            ServerCalls.BidiStreamingMethod<Req, Resp> {
        private final EchoServiceImplBase serviceImpl;
        private final int methodId;

        MethodHandlers(EchoServiceImplBase serviceImpl, int methodId) {
            this.serviceImpl = serviceImpl;
            this.methodId = methodId;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void invoke(Req request, StreamObserver<Resp> responseObserver) {
            switch (methodId) {
                case METHODID_ECHO:
                    // The casts are unchecked but hold, because bindService registers this id only
                    // for the echo descriptor, whose request and reply type is Message.
                    serviceImpl.echo((EchoServiceOuterClass.Message) request,
                            (StreamObserver<EchoServiceOuterClass.Message>) responseObserver);
                    break;
                default:
                    throw new AssertionError();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public StreamObserver<Req> invoke(
                StreamObserver<Resp> responseObserver) {
            // No streaming call exists, so any use of this overload throws; the unary registration
            // in bindService never calls it.
            switch (methodId) {
                default:
                    throw new AssertionError();
            }
        }
    }

    /**
     * Resolves the proto file and the EchoService entry in it for code that reads schema
     * descriptors; findServiceByName yields null if that name is absent.
     */
    private static abstract class EchoServiceBaseDescriptorSupplier
            implements ProtoFileDescriptorSupplier,
            ProtoServiceDescriptorSupplier {
        EchoServiceBaseDescriptorSupplier() {
        }

        @Override
        public Descriptors.FileDescriptor getFileDescriptor() {
            return EchoServiceOuterClass.getDescriptor();
        }

        @Override
        public Descriptors.ServiceDescriptor getServiceDescriptor() {
            return getFileDescriptor().findServiceByName("EchoService");
        }
    }

    private static final class EchoServiceFileDescriptorSupplier
            extends EchoServiceBaseDescriptorSupplier {
        EchoServiceFileDescriptorSupplier() {
        }
    }

    private static final class EchoServiceMethodDescriptorSupplier
            extends EchoServiceBaseDescriptorSupplier
            implements ProtoMethodDescriptorSupplier {
        private final String methodName;

        EchoServiceMethodDescriptorSupplier(String methodName) {
            this.methodName = methodName;
        }

        @Override
        public Descriptors.MethodDescriptor getMethodDescriptor() {
            // Found by the short method name given at construction, "echo".
            return getServiceDescriptor().findMethodByName(methodName);
        }
    }

    private static volatile ServiceDescriptor serviceDescriptor;

    /**
     * Lazily builds one service descriptor with the file supplier and the echo method; calling
     * getEchoMethod under the same class lock is fine because the monitor is reentrant.
     */
    public static ServiceDescriptor getServiceDescriptor() {
        ServiceDescriptor result = serviceDescriptor;
        if (result == null) {
            synchronized (EchoServiceGrpc.class) {
                result = serviceDescriptor;
                if (result == null) {
                    serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
                            .setSchemaDescriptor(new EchoServiceFileDescriptorSupplier())
                            .addMethod(getEchoMethod())
                            .build();
                }
            }
        }
        return result;
    }
}
