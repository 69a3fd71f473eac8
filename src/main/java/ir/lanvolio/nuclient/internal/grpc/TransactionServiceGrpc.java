/*
 * Client and server bindings for the gRPC service "TransactionService" and its two unary calls:
 * transfer (TransferRequest to Empty) and inquiry (TransactionInquiryRequest to
 * TransactionInquiryResponse). Each method descriptor is built lazily and cached in a volatile
 * static field under double-checked locking, and every stub and server binding reads it through
 * its getter. Callers wrap a Channel in an async, blocking or future stub. Servers subclass
 * TransactionServiceImplBase, and bindService routes each incoming call through a MethodHandlers
 * chosen by an integer id. The service descriptor is also built lazily and links both methods to
 * the protobuf file descriptor.
 */
package ir.lanvolio.nuclient.internal.grpc;

import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Empty;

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
import io.grpc.stub.ServerCalls.BidiStreamingMethod;
import io.grpc.stub.ServerCalls.ClientStreamingMethod;
import io.grpc.stub.ServerCalls.ServerStreamingMethod;
import io.grpc.stub.ServerCalls.UnaryMethod;
import io.grpc.stub.StreamObserver;
import io.grpc.stub.annotations.RpcMethod;

public final class TransactionServiceGrpc {

    /**
     * generateFullMethodName joins this with a method name as "TransactionService/transfer", with
     * no package prefix, so client and server must use this exact string.
     */
    public static final String SERVICE_NAME = "TransactionService";

    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private TransactionServiceGrpc() {}

    /**
     * Null until the first call to getTransferMethod(); volatile so other threads see a fully
     * built descriptor once the reference is set.
     */
    private static volatile MethodDescriptor<ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest,
            Empty> getTransferMethod;

    /**
     * The annotation repeats the full name, types and call kind given to the builder below, so
     * change both together.
     */
    @RpcMethod(
            fullMethodName = SERVICE_NAME + '/' + "transfer",
            requestType = ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest.class,
            responseType = Empty.class,
            methodType = MethodDescriptor.MethodType.UNARY)
    public static MethodDescriptor<ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest,
            Empty> getTransferMethod() {
        MethodDescriptor<ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest, Empty> getTransferMethod;
        // First read happens without the lock, so once the descriptor exists each later call
        // returns without synchronizing.
        if ((getTransferMethod = TransactionServiceGrpc.getTransferMethod) == null) {
            synchronized (TransactionServiceGrpc.class) {
                // Re-read inside the lock because another thread may have built the descriptor
                // while this one waited; skipping it would create a second, distinct descriptor
                // instance.
                if ((getTransferMethod = TransactionServiceGrpc.getTransferMethod) == null) {
                    // Assigns the field and the local together, and the method returns the local,
                    // so the volatile field is not read a second time.
                    TransactionServiceGrpc.getTransferMethod = getTransferMethod =
                            MethodDescriptor.<ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest, Empty>newBuilder()
                                    .setType(MethodDescriptor.MethodType.UNARY)
                                    .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "transfer"))
                                    .setSampledToLocalTracing(true)
                                    .setRequestMarshaller(ProtoUtils.marshaller(ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest.getDefaultInstance()))
                                    .setResponseMarshaller(ProtoUtils.marshaller(Empty.getDefaultInstance()))
                                    .setSchemaDescriptor(new TransactionServiceMethodDescriptorSupplier("transfer"))
                                    .build();
                }
            }
        }
        return getTransferMethod;
    }

    /**
     * Cache for the inquiry descriptor, filled by the same double-checked pattern as
     * getTransferMethod().
     */
    private static volatile MethodDescriptor<ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryRequest,
            ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryResponse> getInquiryMethod;

    @RpcMethod(
            fullMethodName = SERVICE_NAME + '/' + "inquiry",
            requestType = ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryRequest.class,
            responseType = ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryResponse.class,
            methodType = MethodDescriptor.MethodType.UNARY)
    public static MethodDescriptor<ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryRequest,
            ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryResponse> getInquiryMethod() {
        MethodDescriptor<ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryRequest, ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryResponse> getInquiryMethod;
        if ((getInquiryMethod = TransactionServiceGrpc.getInquiryMethod) == null) {
            synchronized (TransactionServiceGrpc.class) {
                if ((getInquiryMethod = TransactionServiceGrpc.getInquiryMethod) == null) {
                    TransactionServiceGrpc.getInquiryMethod = getInquiryMethod =
                            MethodDescriptor.<ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryRequest, ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryResponse>newBuilder()
                                    .setType(MethodDescriptor.MethodType.UNARY)
                                    .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "inquiry"))
                                    .setSampledToLocalTracing(true)
                                    .setRequestMarshaller(ProtoUtils.marshaller(ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryRequest.getDefaultInstance()))
                                    .setResponseMarshaller(ProtoUtils.marshaller(ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryResponse.getDefaultInstance()))
                                    .setSchemaDescriptor(new TransactionServiceMethodDescriptorSupplier("inquiry"))
                                    .build();
                }
            }
        }
        return getInquiryMethod;
    }

    /**
     * Creates a new async stub that supports all call types for the service
     */
    public static TransactionServiceStub newStub(Channel channel) {
        // No call is made here; the stub only keeps the channel, which stays owned by the caller.
        return new TransactionServiceStub(channel);
    }

    /**
     * Creates a new blocking-style stub that supports unary and streaming output calls on the service
     */
    public static TransactionServiceBlockingStub newBlockingStub(
            Channel channel) {
        return new TransactionServiceBlockingStub(channel);
    }

    /**
     * Creates a new ListenableFuture-style stub that supports unary calls on the service
     */
    public static TransactionServiceFutureStub newFutureStub(
            Channel channel) {
        return new TransactionServiceFutureStub(channel);
    }

    /**
     * Server base class: any method a subclass does not override answers with an UNIMPLEMENTED
     * status instead of failing silently.
     */
    public static abstract class TransactionServiceImplBase implements BindableService {

        public void transfer(ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest request,
                             StreamObserver<Empty> responseObserver) {
            // asyncUnimplementedUnaryCall closes responseObserver with UNIMPLEMENTED naming this
            // method, so the request is ignored.
            asyncUnimplementedUnaryCall(getTransferMethod(), responseObserver);
        }

        public void inquiry(ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryRequest request,
                            StreamObserver<ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryResponse> responseObserver) {
            asyncUnimplementedUnaryCall(getInquiryMethod(), responseObserver);
        }

        /**
         * Final, so subclasses cannot change routing. Each descriptor is paired with a
         * MethodHandlers carrying its id, and a mismatched id would send calls to the wrong method
         * and fail the cast in invoke.
         */
        @Override
        public final ServerServiceDefinition bindService() {
            return ServerServiceDefinition.builder(getServiceDescriptor())
                    .addMethod(
                            getTransferMethod(),
                            asyncUnaryCall(
                                    new MethodHandlers<ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest, Empty>(
                                            this, METHODID_TRANSFER)))
                    .addMethod(
                            getInquiryMethod(),
                            asyncUnaryCall(
                                    new MethodHandlers<ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryRequest, ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryResponse>(
                                            this, METHODID_INQUIRY)))
                    .build();
        }
    }

    /**
     * Async stub: calls return at once and the response, or an error, arrives on the given
     * StreamObserver.
     */
    public static final class TransactionServiceStub extends AbstractStub<TransactionServiceStub> {
        private TransactionServiceStub(Channel channel) {
            super(channel);
        }

        private TransactionServiceStub(Channel channel,
                                       CallOptions callOptions) {
            super(channel, callOptions);
        }

        /**
         * AbstractStub calls this from its with... methods (deadline, executor and others) to
         * return a new stub with changed CallOptions, leaving this one unchanged.
         */
        @Override
        protected TransactionServiceStub build(Channel channel,
                                               CallOptions callOptions) {
            return new TransactionServiceStub(channel, callOptions);
        }

        public void transfer(ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest request,
                             StreamObserver<Empty> responseObserver) {
            // A fresh ClientCall is created for each invocation, using the options this stub
            // carries at that moment.
            ClientCalls.asyncUnaryCall(
                    getChannel().newCall(getTransferMethod(), getCallOptions()), request, responseObserver);
        }

        public void inquiry(ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryRequest request,
                            StreamObserver<ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryResponse> responseObserver) {
            ClientCalls.asyncUnaryCall(
                    getChannel().newCall(getInquiryMethod(), getCallOptions()), request, responseObserver);
        }
    }

    /**
     * Blocking stub: each call waits on the calling thread, and a non-OK status is thrown as a
     * StatusRuntimeException.
     */
    public static final class TransactionServiceBlockingStub extends AbstractStub<TransactionServiceBlockingStub> {
        private TransactionServiceBlockingStub(Channel channel) {
            super(channel);
        }

        private TransactionServiceBlockingStub(Channel channel,
                                               CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected TransactionServiceBlockingStub build(Channel channel,
                                                       CallOptions callOptions) {
            return new TransactionServiceBlockingStub(channel, callOptions);
        }

        /**
         * Returns Empty on success, so callers learn of failure only through the thrown exception.
         */
        public Empty transfer(ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest request) {
            return blockingUnaryCall(
                    getChannel(), getTransferMethod(), getCallOptions(), request);
        }

        public ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryResponse inquiry(ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryRequest request) {
            return blockingUnaryCall(
                    getChannel(), getInquiryMethod(), getCallOptions(), request);
        }
    }

    /**
     * Future stub: each call returns a ListenableFuture at once, without blocking.
     */
    public static final class TransactionServiceFutureStub extends AbstractStub<TransactionServiceFutureStub> {
        private TransactionServiceFutureStub(Channel channel) {
            super(channel);
        }

        private TransactionServiceFutureStub(Channel channel,
                                             CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected TransactionServiceFutureStub build(Channel channel,
                                                     CallOptions callOptions) {
            return new TransactionServiceFutureStub(channel, callOptions);
        }

        public ListenableFuture<Empty> transfer(
                ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest request) {
            // The future completes with the response or fails with the call's status, and
            // cancelling it cancels the RPC.
            return futureUnaryCall(
                    getChannel().newCall(getTransferMethod(), getCallOptions()), request);
        }

        public ListenableFuture<ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryResponse> inquiry(
                ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryRequest request) {
            return futureUnaryCall(
                    getChannel().newCall(getInquiryMethod(), getCallOptions()), request);
        }
    }

    /**
     * Ids select the branch in MethodHandlers.invoke and must stay distinct; bindService passes 0
     * for transfer and 1 for inquiry.
     */
    private static final int METHODID_TRANSFER = 0;
    private static final int METHODID_INQUIRY = 1;

    /**
     * Implements all four handler shapes so one class serves any call kind, but asyncUnaryCall in
     * bindService uses only the unary invoke.
     */
    private static final class MethodHandlers<Req, Resp> implements
            UnaryMethod<Req, Resp>,
            ServerStreamingMethod<Req, Resp>,
            ClientStreamingMethod<Req, Resp>,
            BidiStreamingMethod<Req, Resp> {
        private final TransactionServiceImplBase serviceImpl;
        private final int methodId;

        MethodHandlers(TransactionServiceImplBase serviceImpl, int methodId) {
            this.serviceImpl = serviceImpl;
            this.methodId = methodId;
        }

        /**
         * Unary dispatch: the casts hold because bindService pairs each id only with the
         * descriptor of the same request and response types.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void invoke(Req request, StreamObserver<Resp> responseObserver) {
            switch (methodId) {
                case METHODID_TRANSFER:
                    serviceImpl.transfer((ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransferRequest) request,
                            (StreamObserver<Empty>) responseObserver);
                    break;
                case METHODID_INQUIRY:
                    serviceImpl.inquiry((ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryRequest) request,
                            (StreamObserver<ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.TransactionInquiryResponse>) responseObserver);
                    break;
                default:
                    // Reached only if a handler is built with an id not listed above.
                    throw new AssertionError();
            }
        }

        /**
         * Streaming entry point. The service has no streaming methods, so the switch has only a
         * default branch and every call throws.
         */
        @Override
        @SuppressWarnings("unchecked")
        public StreamObserver<Req> invoke(
                StreamObserver<Resp> responseObserver) {
            switch (methodId) {
                default:
                    throw new AssertionError();
            }
        }
    }

    /**
     * Shared lookup: the file descriptor comes from TransactionServiceOuterClass and the service
     * is found in it by name.
     */
    private static abstract class TransactionServiceBaseDescriptorSupplier
            implements ProtoFileDescriptorSupplier, ProtoServiceDescriptorSupplier {
        TransactionServiceBaseDescriptorSupplier() {
        }

        @Override
        public Descriptors.FileDescriptor getFileDescriptor() {
            return ir.lanvolio.nuclient.internal.grpc.TransactionServiceOuterClass.getDescriptor();
        }

        @Override
        public Descriptors.ServiceDescriptor getServiceDescriptor() {
            // findServiceByName returns null when no service of this name exists in the file. The
            // literal here is kept apart from SERVICE_NAME, so both must change together.
            return getFileDescriptor().findServiceByName("TransactionService");
        }
    }

    /**
     * Adds nothing to the base. It is attached to the ServiceDescriptor to expose the file and
     * service schema.
     */
    private static final class TransactionServiceFileDescriptorSupplier
            extends TransactionServiceBaseDescriptorSupplier {
        TransactionServiceFileDescriptorSupplier() {
        }
    }

    /**
     * Attached to each method descriptor. getMethodDescriptor repeats the lookup by name on every
     * call and caches nothing.
     */
    private static final class TransactionServiceMethodDescriptorSupplier
            extends TransactionServiceBaseDescriptorSupplier
            implements ProtoMethodDescriptorSupplier {
        private final String methodName;

        TransactionServiceMethodDescriptorSupplier(String methodName) {
            this.methodName = methodName;
        }

        @Override
        public Descriptors.MethodDescriptor getMethodDescriptor() {
            return getServiceDescriptor().findMethodByName(methodName);
        }
    }

    /**
     * Cache for the service descriptor, null until the first getServiceDescriptor() call.
     */
    private static volatile ServiceDescriptor serviceDescriptor;

    /**
     * Same double-checked pattern. The method getters called inside also lock the class monitor,
     * which works because Java monitors are reentrant for the thread already holding them.
     */
    public static ServiceDescriptor getServiceDescriptor() {
        ServiceDescriptor result = serviceDescriptor;
        if (result == null) {
            synchronized (TransactionServiceGrpc.class) {
                result = serviceDescriptor;
                if (result == null) {
                    // Built from the cached method descriptors, so they are the same instances the
                    // stubs and bindService use.
                    serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
                            .setSchemaDescriptor(new TransactionServiceFileDescriptorSupplier())
                            .addMethod(getTransferMethod())
                            .addMethod(getInquiryMethod())
                            .build();
                }
            }
        }
        return result;
    }
}
